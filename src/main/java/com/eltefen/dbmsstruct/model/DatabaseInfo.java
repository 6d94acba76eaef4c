/*
 * Reads a database's structure and data through `information_schema` queries, and writes objects
 * back through the inherited connection. Each loader runs one query through
 * `DbUtils.withConnection`, with a lambda that binds the schema name and maps result rows into
 * model objects. `loadTable` and `loadTables` chain these loaders. They fill columns first because
 * `loadTableData` builds its `SELECT` and row layout from them. `createDbObject`, `addColumn` and
 * `storeTableData` execute generated SQL, while `backupTableData` streams a table as batched
 * multi-row `INSERT` text to a `Writer`.
 */
package com.eltefen.dbmsstruct.model;

import com.eltefen.dbmsstruct.DbUtils;
import com.eltefen.dbmsstruct.model.unchecked.Consumer;
import com.eltefen.dbmsstruct.model.unchecked.Function;

import java.io.BufferedWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Database information holder.
 */
@SuppressWarnings("unchecked")
public class DatabaseInfo extends DatabaseContext {

  /**
   * Copies the connection and database name out of an existing context, so both objects address
   * the same schema.
   */
  public DatabaseInfo(DatabaseContext context) {
    this(context.getConnection(), context.getDataBaseName());
  }

  public DatabaseInfo(Connection connection, String dataBaseName) {
    super(connection, dataBaseName);
  }

  /**
   * Matched case-insensitively anywhere inside the `EXTRA` column text, so a value holding other
   * flags besides it still marks the column auto-increment.
   */
  private final static transient String AUTO_INCREMENT = "auto_increment";

  /**
   * Writes one multi-row `INSERT`: the prefix line, then each row wrapped in parentheses and
   * joined by a comma and newline, then a semicolon. Rows `["1,'a'", "2,'b'"]` produce the prefix,
   * a newline, `(1,'a'),` newline `(2,'b');` and return 2. An empty list writes nothing and
   * returns 0, so a final flush of an empty batch adds no bare `INSERT`.
   */
  private final static long flushDataDump(Writer to, String prefix, List<String> rows) throws Exception {
    if (rows.isEmpty()) return 0L;
    to.write(prefix);
    to.write("\n");
    to.write(rows.stream().map(row -> String.format("(%s)", row)).collect(Collectors.joining(",\n")));
    to.append(";\n");

    return rows.size();
  }

  /**
   * Retrieve database structure, optionally with table data.
   * @return DatabaseStructure.
   * @throws Exception in case of error.
   */
  public DatabaseStructure fetchStructure(boolean includeData) throws Exception {

    // Tables load before routines; `includeData` only controls whether each table's rows are read,
    // and routines are loaded either way.
    return new DatabaseStructure(loadTables(includeData), loadRoutines());
  }

  /**
   * Retrieve database structure with data.
   * @return DatabaseStructure.
   * @throws Exception in case of error.
   */
  public DatabaseStructure fetchStructure() throws Exception {

    return fetchStructure(true);
  }

  /**
   * Retrieve DB variables.
   * @return DB variables.
   * @throws Exception in case of error.
   */
  public Map<String, String> getDBVariables() throws Exception {
    // Rows keep server order in the `LinkedHashMap`; a repeated variable name would keep the last
    // value read.
    return
      DbUtils.withConnection(getConnection(), "SHOW VARIABLES", statement -> {
        Map<String, String> variables = new LinkedHashMap<>();
        try(ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            variables.put(rs.getString(1), rs.getString(2));
          }
        }
        return variables;
      });
  }

  /**
   * Load table names without its context.
   * @return List of table names.
   * @throws Exception in case of error.
   */
  public List<String> listTableNames() throws Exception {
    // Reads only names for this schema; no columns, indexes, constraints or data are loaded,
    // unlike `loadTables`.
    return
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `TABLE_NAME` AS `tableName`\n" +
          "FROM `information_schema`.`TABLES`\n" +
          "WHERE\n" +
          "      `TABLE_SCHEMA` = ?"
        , statement -> {
          List<String> tables = new ArrayList<>();
          statement.setString(1, getDataBaseName());
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              tables.add(rs.getString("tableName"));
            }
          }

          return tables;
        });
  }

  /**
   * Load a single table with its context.
   * @return Table requested.
   * @throws Exception in case of error.
   */
  public Table loadTable(String name, boolean includeData) throws Exception {
    // The lambda either returns the single matching table or throws `IllegalArgumentException`, so
    // `table` is never null below.
    Table table =
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `TABLE_NAME` AS `tableName`,\n" +
          "       `ENGINE` AS `engine`,\n" +
          "       `TABLE_COLLATION` AS `collation`,\n" +
          "       `TABLE_COMMENT` AS `comment`" +
          "FROM `information_schema`.`TABLES`\n" +
          "WHERE\n" +
          "      `TABLE_SCHEMA` = ? AND" +
          "      `TABLE_NAME` = ?"
        , statement -> {
          statement.setString(1, getDataBaseName());
          statement.setString(2, name);
          try(ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
              return new Table(
                rs.getString("tableName"),
                rs.getString("collation"),
                rs.getString("engine"),
                rs.getString("comment"));
            }
          }

          throw new IllegalArgumentException("Table '" + name + "' not found!");
        });

    // Each of these steps issues its own query. Columns must be set before `loadTableData`, which
    // builds its `SELECT` and places values by column ordinal.
    table.setColumns(listColumns(table));
    table.setIndexes(loadIndexed(table));
    table.setConstrains(loadConstrains(table));
    if (includeData) {
      table.setInitialData(loadTableData(table));
    }

    return table;
  }

  /**
   * Load tables with its context.
   * @return Load tables.
   * @throws Exception in case of error.
   */
  public List<Table> loadTables(boolean includeData) throws Exception {
    // Same row mapping as `loadTable`, but for every table in the schema and without a not-found
    // case; an empty schema gives an empty list.
    List<Table> tables =
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `TABLE_NAME` AS `tableName`,\n" +
          "       `ENGINE` AS `engine`,\n" +
          "       `TABLE_COLLATION` AS `collation`,\n" +
          "       `TABLE_COMMENT` AS `comment`" +
          "FROM `information_schema`.`TABLES`\n" +
          "WHERE\n" +
          "      `TABLE_SCHEMA` = ?"
        , statement -> {
          List<Table> loadedTables = new ArrayList<>();
          statement.setString(1, getDataBaseName());
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              loadedTables.add(new Table(
                rs.getString("tableName"),
                rs.getString("collation"),
                rs.getString("engine"),
                rs.getString("comment")));
            }
          }

          return loadedTables;
        });
    // The casts to the unchecked `Consumer` let these lambdas call loaders that declare
    // `Exception`, which the JDK `Consumer` does not allow. The columns pass finishes over all
    // tables before the data pass, so `loadTableData` always sees columns.
    tables.forEach((Consumer<Table>) table -> table.setColumns(listColumns(table)));
    tables.forEach((Consumer<Table>) table -> table.setIndexes(loadIndexed(table)));
    tables.forEach((Consumer<Table>) table -> table.setConstrains(loadConstrains(table)));
    if (includeData) {
      tables.forEach((Consumer<Table>) table -> table.setInitialData(loadTableData(table)));
    }

    // The list is read-only for callers, though the `Table` objects inside it remain mutable.
    return Collections.unmodifiableList(tables);
  }

  /**
   * List table columns based upon information provided in schema table.
   * @param table related table.
   * @return table columns.
   * @throws Exception in case of error.
   */
  public List<Column> listColumns(Table table) throws Exception {
    List<Column> columns =
      DbUtils.withConnection(getConnection(), "SELECT\n" +
            "       `COLUMN_NAME` AS `columnName`,\n" +
            "       `ORDINAL_POSITION` AS `ord`,\n" +
            "       `COLUMN_DEFAULT` AS `defaultValue`,\n" +
            "       `IS_NULLABLE` AS `isNullable`,\n" +
            "       `DATA_TYPE` AS `dataType`,\n" +
            "       `CHARACTER_SET_NAME` AS `charset`,\n" +
            "       `COLLATION_NAME` AS `collation`,\n" +
            "       `COLUMN_TYPE` AS `type`,\n" +
            "       `EXTRA` AS `extra`,\n" +
            "       `COLUMN_KEY` AS `key`\n" +
            "FROM `information_schema`.`COLUMNS`\n" +
            "WHERE `TABLE_SCHEMA` = ?\n" +
            "  AND `TABLE_NAME` = ?"
        , statement -> {
          // Columns are keyed by `ORDINAL_POSITION` because the query has no `ORDER BY`; the map
          // is unpacked into ordinal order below.
          Map<Integer, Column> columnsByOrdinal = new HashMap<>();
          statement.setString(1, getDataBaseName());
          statement.setString(2, table.getName());
          // Starting at `Integer.MIN_VALUE` means an empty result leaves it below 1, which selects
          // the empty-list return.
          int maxOrd = Integer.MIN_VALUE;
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              String extra = rs.getString("extra");
              int ord = rs.getInt("ord");
              columnsByOrdinal.put(ord, new Column(
                rs.getString("columnName"),
                ord,
                rs.getString("defaultValue"),
                DbUtils.mysqlYesNoToBoolean(rs.getString("isNullable"), false),
                DataType.byTypeName(rs.getString("dataType")),
                rs.getString("charset"),
                rs.getString("collation"),
                rs.getString("type"),
                StringUtils.containsIgnoreCase(extra, AUTO_INCREMENT),
                ColumnKey.byByName(rs.getString("key"))
              ));
              if (ord > maxOrd) {
                maxOrd = ord;
              }
            }
          }

          // No rows, from an unknown table or one without columns, gives an empty list rather than
          // a zero-length array.
          if (maxOrd < 1) {
            return Collections.emptyList();
          }

          // Slot i holds ordinal i+1: ordinals read as 3, 1, 2 end up as `[col1, col2, col3]`. A
          // slot whose ordinal had no row stays null.
          Column[] outputColumns = new Column[maxOrd];
          for (int i = 0; i < maxOrd; i++) {
            outputColumns[i] = columnsByOrdinal.get(i + 1);
          }
          return Arrays.asList(outputColumns);
        });

    // `Arrays.asList` is already fixed-size; the wrapper also blocks `set` on its elements.
    return Collections.unmodifiableList(columns);
  }

  /**
   * Retrieve table indexes.
   * @param table table related.
   * @return indexes of table.
   * @throws Exception in case of error.
   */
  public Map<String, Index> loadIndexed(Table table) throws Exception {
    return
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `TABLE_NAME` AS `tableName`,\n" +
          "       `NON_UNIQUE` AS `nonUnique`,\n" +
          "       `INDEX_NAME` AS `indexName`,\n" +
          "       `COLUMN_NAME` AS `columnName`\n" +
          "FROM `information_schema`.`STATISTICS`\n" +
          "WHERE\n" +
          "      `TABLE_SCHEMA` = ? AND\n" +
          "      `TABLE_NAME` = ?"
        , statement -> {
          // `STATISTICS` yields one row per indexed column, so rows are grouped by index name; the
          // `LinkedHashMap` keeps indexes in the order first seen.
          Map<String, Index> indexes = new LinkedHashMap<>();
          statement.setString(1, getDataBaseName());
          statement.setString(2, table.getName());
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              String indexName = rs.getString("indexName");
              // `NON_UNIQUE` is 0 for a unique index. Only an index's first row decides the flag,
              // since `computeIfAbsent` creates the `Index` once.
              final boolean unique = rs.getInt("nonUnique") == 0;
              String columnName = rs.getString("columnName");
              Index index = indexes.computeIfAbsent(indexName, key -> new Index(indexName, unique));
              // Columns are appended in result-row order, so a composite index lists its columns
              // in the order the rows arrive.
              index.getColumns().add(columnName);
            }
          }

          return indexes;
        });
  }

  /**
   * Read table constrains.
   * @param table table to read constrains.
   * @return table constrains.
   * @throws Exception in case of error.
   */
  public List<Constrain> loadConstrains(Table table) throws Exception {
    // The `WHERE` clause tests `k` columns, so only rows whose key usage matched a referential
    // constraint remain. Each remaining row becomes a `Constrain` for one referencing column, with
    // its update and delete rules.
    return
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       k.`TABLE_NAME` AS `tableName`,\n" +
          "       k.`COLUMN_NAME` AS `columnName`,\n" +
          "       k.`REFERENCED_TABLE_NAME` AS `referenceTable`,\n" +
          "       k.`REFERENCED_COLUMN_NAME` AS `referenceColumnName`,\n" +
          "       c.`UPDATE_RULE` AS `updateRule`,\n" +
          "       c.`DELETE_RULE` AS `deleteRule`\n" +
          "FROM `information_schema`.`KEY_COLUMN_USAGE` k\n" +
          "RIGHT JOIN `information_schema`.`REFERENTIAL_CONSTRAINTS` c\n" +
          "ON\n" +
          "    k.`CONSTRAINT_CATALOG` = c.`CONSTRAINT_CATALOG` AND\n" +
          "    k.`CONSTRAINT_NAME` = c.`CONSTRAINT_NAME` AND\n" +
          "    k.`CONSTRAINT_SCHEMA` = c.`CONSTRAINT_SCHEMA` AND\n" +
          "    k.`CONSTRAINT_SCHEMA` = c.`UNIQUE_CONSTRAINT_SCHEMA` AND\n" +
          "    k.`TABLE_NAME` = c.`TABLE_NAME`\n" +
          "WHERE\n" +
          "    k.`CONSTRAINT_SCHEMA` = ? AND\n" +
          "    k.`TABLE_NAME` = ?"
        , statement -> {
          List<Constrain> loadedConstrains = new ArrayList<>();
          statement.setString(1, getDataBaseName());
          statement.setString(2, table.getName());
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              loadedConstrains.add(new Constrain(
                rs.getString("columnName"),
                rs.getString("referenceTable"),
                rs.getString("referenceColumnName"),
                ConstrainRule.byTextValue(rs.getString("updateRule")),
                ConstrainRule.byTextValue(rs.getString("deleteRule"))
              ));
            }
          }

          return loadedConstrains;
        });
  }

  /**
   * Load table data.
   * @param table table to load.
   * @return table rows as strings.
   * @throws Exception in case of error.
   */
  public List<String[]> loadTableData(Table table) throws Exception {
    // Each column is selected under an alias equal to its own name, so the `DataType` getters
    // below can read values by that name. `table.getColumns()` must already be loaded.
    StringBuilder query = new StringBuilder();
    query
      .append("SELECT ")
      .append(table.getColumns().stream()
        .map(column -> String.format("`%s` AS `%s`", column.getName(), column.getName()))
        .collect(Collectors.joining(","))
      ).append(" ")
      .append("FROM `").append(table.getName()).append("`");

    return
      DbUtils.withConnection(getConnection(), query.toString()
        , statement -> {
          List<String[]> rows = new ArrayList<>();
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              // The array length is the column count, and each value lands at its ordinal minus
              // one, so ordinals must run from 1 to the column count.
              String[] row = new String[table.getColumns().size()];
              for (Column column : table.getColumns()) {
                row[column.getOrdinal() - 1] =
                  column.getDataType().get(rs, column.getName());
              }
              rows.add(row);
            }
          }

          return rows;
        });
  }

  /**
   * Create DB object.
   * @param dbObject object to process.
   * @throws Exception in case of error.
   */
  public void createDbObject(WithSQLDefinition dbObject) throws Exception {
    // The definition runs first so the table exists before `storeTableData` inserts its initial
    // rows. Other object kinds, and tables with null initial data, only run the DDL.
    DbUtils.exec(getConnection(), dbObject.getSQLDefinition());
    if (dbObject instanceof Table && ((Table) dbObject).getInitialData() != null) {
      storeTableData((Table) dbObject);
    }
  }

  /**
   * Drop DB object.
   * @param dbObject object to process.
   * @throws Exception in case of error.
   */
  public void dropDbObject(WithSQLDropDefinition dbObject) throws Exception {
    DbUtils.exec(getConnection(), dbObject.getSQLDropDefinition());
  }

  /**
   * Add column to table.
   * @param table related table.
   * @param column column to add.
   * @param afterColumn column that the new one is added after.
   * @throws Exception in case of error.
   */
  public void addColumn(Table table, Column column, Column afterColumn) throws Exception {
    // Placement after `afterColumn` is encoded in the SQL that `Column` builds; this method only
    // executes it.
    DbUtils.exec(getConnection(), column.getSQLAlterAddDefinition(afterColumn, table));
  }

  /**
   * Store table data.
   * @param table table to store.
   * @throws Exception in case of error.
   */
  public void storeTableData(Table table) throws Exception {
    // Parameters are bound by list position, so each row array must hold its values in the same
    // order as `getColumns`.
    final List<Column> columns = table.getColumns();
    final List<String[]> data = table.getInitialData();

    StringBuilder query = new StringBuilder();
    query
      .append("INSERT INTO `")
      .append(table.getName())
      .append("` (")
      .append(table.getColumns().stream()
        .map(column -> String.format("`%s`", column.getName()))
        .collect(Collectors.joining(","))
      )
      .append(") VALUES (")
      .append(StringUtils.joinWith(",", ArrayUtils.toStringArray(new String[columns.size()], "?")))
      .append(")");

    DbUtils.withConnection(getConnection(), query.toString(), statement -> {
      for (String[] row: data) {
        for (int c = 0; c < columns.size(); c++) {
          // The parameter index is c+1 because JDBC parameters are 1-based; each column's
          // `DataType` decides how its string value is bound.
          columns.get(c).getDataType().set(statement, c + 1, row[c]);
        }
        statement.addBatch();
      }
      // All rows are sent as one batch, after every row has been added.
      statement.executeBatch();
    });
  }

  /**
   * Backup data from one given table.
   * @param connection connection to the DB to retrieve data from.
   * @param table related table.
   */
  public long backupTableData(Connection connection, Table table, Writer destination) throws Exception {
    // The `SELECT` runs on the `connection` argument, which may differ from this object's own
    // connection; the column list is copied for the row loop.
    final List<Column> columns = new ArrayList<>(table.getColumns());

    StringBuilder selectSql = new StringBuilder();
    selectSql
      .append("SELECT ")
      .append(table.getColumns().stream()
        .map(column -> String.format("`%s` AS `%s`", column.getName(), column.getName()))
        .collect(Collectors.joining(","))
      )
      .append(" ")
      .append("FROM `").append(table.getName()).append("`");

    // Shared prefix of every flushed `INSERT`; `flushDataDump` appends the `VALUES` tuples after
    // it.
    StringBuilder insertSQL = new StringBuilder();
    insertSQL
      .append("INSERT INTO `")
      .append(table.getName())
      .append("` (")
      .append(table.getColumns().stream()
        .map(column -> String.format("`%s`", column.getName()))
        .collect(Collectors.joining(","))
      ).append(") VALUES");

    // `MutableLong` holds the running row total because a lambda cannot reassign a captured local
    // `long`.
    final MutableLong counter = new MutableLong(0);
    // Closing the `BufferedWriter` at the end of this block also closes `destination`, so the
    // caller's `Writer` is closed when the method returns. The buffer is 4 MiB.
    try(BufferedWriter buffer = new BufferedWriter(destination, 4 * 1024 * 1024)) {
      List<String> batch = new ArrayList<>(1000);

      DbUtils.withConnection(connection, selectSql.toString(), statement -> {
        try(ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            List<String> row = new ArrayList<>(columns.size());

            for (int c = 0; c < columns.size(); c++) {
              Column column = columns.get(c);
              // `getForDump` renders each value as SQL literal text; the values are joined by
              // commas into one tuple body.
              row.add(column.getDataType().getForDump(rs, column.getName()));
            }
            batch.add(StringUtils.join(row, ","));

            // Every 1000 rows become one `INSERT` statement, and `clear` reuses the list. For 2500
            // rows the loop flushes 1000 and 1000, and the final call flushes 500, returning 2500.
            if (batch.size() >= 1000) {
              counter.add(flushDataDump(buffer, insertSQL.toString(), batch));
              batch.clear();
            }
          }
        }
      });

      // Flushes the remainder, which may be empty and then writes nothing, and adds it to the
      // total. The buffer's close after this return flushes any buffered text.
      return counter.addAndGet(flushDataDump(buffer, insertSQL.toString(), batch));
    }
  }

  /**
   * Read parameters of given routine.
   * @param routine routine to read parameters.
   * @return routine parameters read.
   * @throws Exception in case of error.
   */
  private List<Routine.RoutineParameter> loadRoutineParameters(Routine routine) throws Exception {
    // `ORDER BY ORDINAL_POSITION` keeps parameters in declaration order. Routines are matched by
    // `SPECIFIC_NAME` within this schema.
    return
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `PARAMETER_NAME` AS `name`,\n" +
          "       `PARAMETER_MODE` AS `mode`,\n" +
          "       `DTD_IDENTIFIER` AS `type`\n" +
          "FROM\n" +
          "    `information_schema`.`PARAMETERS`\n" +
          "WHERE\n" +
          "    `SPECIFIC_SCHEMA` = ? AND\n" +
          "    `SPECIFIC_NAME` = ?\n" +
          "ORDER BY `ORDINAL_POSITION` ASC"
        , statement -> {
          statement.setString(1, getDataBaseName());
          statement.setString(2, routine.getName());
          List<Routine.RoutineParameter> parameters = new ArrayList<>();

          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              parameters.add(new Routine.RoutineParameter(
                rs.getString("name"),
                rs.getString("mode"),
                rs.getString("type")
              ));
            }
          }

          return parameters;
        });
  }

  /**
   * Read SQL routines.
   * @return routines read.
   * @throws Exception in case of error.
   */
  public List<Routine> loadRoutines() throws Exception {
    // Only routines whose body is SQL are read, the same filter `listRoutineNames` uses. The list
    // is fetched first, and parameters are then loaded with one extra query per routine.
    return
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `ROUTINE_NAME` AS `routineName`,\n" +
          "       `ROUTINE_TYPE` AS `routineType`,\n" +
          "       `ROUTINE_DEFINITION` AS `definition`,\n" +
          "       `IS_DETERMINISTIC` AS `isDeterministic`,\n" +
          "       `SECURITY_TYPE` AS `securityType`," +
          "       `ROUTINE_COMMENT` AS `comment`\n" +
          "FROM `information_schema`.`ROUTINES`\n" +
          "WHERE\n" +
          "    `ROUTINE_SCHEMA` = ? AND\n" +
          "    `ROUTINE_BODY` = 'SQL'"
        , statement -> {
          List<Routine> routines = new ArrayList<>();
          statement.setString(1, getDataBaseName());
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              routines.add(new Routine(
                rs.getString("routineName"),
                rs.getString("routineType"),
                rs.getString("definition"),
                DbUtils.mysqlYesNoToBoolean(rs.getString("isDeterministic"), false),
                rs.getString("securityType"),
                rs.getString("comment")
              ));
            }
          }

          return routines;
        })
        .stream().map((Function<Routine, Routine>) routine ->
              routine.setParameters(loadRoutineParameters(routine))
      ).collect(Collectors.toList());
  }

  /**
   * Load routine names only.
   * @return routine names.
   * @throws Exception in case of error.
   */
  public List<String> listRoutineNames() throws Exception {
    // Uses the same filter as `loadRoutines`, so it names exactly the routines that method would
    // load.
    return
      DbUtils.withConnection(getConnection(), "SELECT\n" +
          "       `ROUTINE_NAME` AS `routineName`\n" +
          "FROM `information_schema`.`ROUTINES`\n" +
          "WHERE\n" +
          "    `ROUTINE_SCHEMA` = ? AND\n" +
          "    `ROUTINE_BODY` = 'SQL'"
        , statement -> {
          List<String> routines = new ArrayList<>();
          statement.setString(1, getDataBaseName());
          try(ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
              routines.add(rs.getString("routineName"));
            }
          }

          return routines;
        });
  }
}
