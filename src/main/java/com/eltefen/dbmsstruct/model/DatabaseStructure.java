/*
 * Holds the tables and routines read from a schema and derives a version string from them.
 * `calcDbVersion` hashes their SQL definitions and stores the result in `dbVersion`, which
 * `setDbVersion` can also assign directly.
 */
package com.eltefen.dbmsstruct.model;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * General structure of database.
 */
public class DatabaseStructure {

  private List<Table> tables;
  private List<Routine> routines;
  /**
   * Null until `calcDbVersion` or `setDbVersion` assigns it.
   */
  private String dbVersion;

  public DatabaseStructure(List<Table> tables, List<Routine> routines) {
    this.tables = tables;
    this.routines = routines;
  }

  public List<Table> getTables() {
    return tables;
  }

  public DatabaseStructure setTables(List<Table> tables) {
    this.tables = tables;
    return this;
  }

  public List<Routine> getRoutines() {
    return routines;
  }

  public DatabaseStructure setRoutines(List<Routine> routines) {
    this.routines = routines;
    return this;
  }

  public String getDbVersion() {
    return dbVersion;
  }

  public DatabaseStructure setDbVersion(String dbVersion) {
    this.dbVersion = dbVersion;
    return this;
  }

  /**
   * Calculate DB version based on this structure.
   * @return calculated version.
   */
  public String calcDbVersion() {
    try {
      MessageDigest calc = MessageDigest.getInstance("MD5");
      calc.reset();
      // Tables and then routines are fed in list order as UTF-8 bytes, so reordering either list
      // changes the digest.
      tables.stream().forEach(table -> {
        calc.update(table.getSQLDefinition().getBytes(StandardCharsets.UTF_8));
      });
      routines.stream().forEach(routine -> {
        calc.update(routine.getSQLDefinition().getBytes(StandardCharsets.UTF_8));
      });
      // `BigInteger` drops leading zero digits, so the loop pads back to the 32 hex characters of
      // an MD5 digest. A digest whose first byte is 0x0a yields 31 digits and gets one leading 0.
      String result = new BigInteger(1, calc.digest()).toString(16);
      while (result.length() < 32) {
        result = "0" + result;
      }
      dbVersion = result;

      return dbVersion;
    }
    catch(Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
