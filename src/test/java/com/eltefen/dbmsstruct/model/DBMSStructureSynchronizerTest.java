/*
 * Builds the shop schema as a source database, dumps it twice through the CLI, and checks that the
 * synchronizer rebuilds it in a separate target database. The rebuild is tried from JSON, from a
 * fetched structure, and over an existing partial schema. Further tests cover tag filtering,
 * foreign key order, row dumping and the version check. The source and its two dumps are made once
 * for the class, and the target is dropped after each test. Tests that need another source
 * database create and drop their own.
 */
package com.eltefen.dbmsstruct.model;

import static com.eltefen.dbmsstruct.TestServer.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltefen.dbmsstruct.DbUtils;
import com.eltefen.dbmsstruct.TestServer;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBMSStructureSynchronizerTest {
    private static final String SOURCE = "dbmsstruct_source";
    private static final String TARGET = "dbmsstruct_target";
    /**
     * The dump with table rows and the dump made with -nodata are written once before all tests,
     * and every test only reads them.
     */
    private static Path withData;
    private static Path noData;

    @BeforeAll
    static void dumpSource() throws Exception {
        TestServer.createDatabase(SOURCE, TestServer.SHOP).close();
        withData = TestServer.dumpWithCli(SOURCE);
        noData = TestServer.dumpWithCli(SOURCE, "-nodata");
    }

    @AfterAll
    static void dropSource() throws Exception {
        TestServer.dropDatabase(SOURCE);
    }

    @AfterEach
    void dropTarget() throws Exception {
        // Drops the target after every test so the next one starts without it. createDatabase also
        // drops the database before creating it.
        TestServer.dropDatabase(TARGET);
    }

    /**
     * Passing no tags calls synchronize with an empty array. The stream stays open for the whole
     * call and is closed after it.
     */
    private static void synchronize(Connection target, Path json, String... tags) throws Exception {
        try (InputStream in = Files.newInputStream(json)) {
            new DBMSStructureSynchronizer(target, TARGET, in).synchronize(tags);
        }
    }

    private static String routineBody(Connection c, String name) throws Exception {
        // Returns the first row's definition. get(0) throws if the routine does not exist in the
        // target.
        return query(c, "SELECT ROUTINE_DEFINITION FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = '" + TARGET
                + "' AND ROUTINE_NAME = '" + name + "'").get(0);
    }

    private static List<String> tables(Connection target) throws Exception {
        return new DatabaseInfo(target, TARGET).listTableNames().stream().sorted().collect(Collectors.toList());
    }

    private static void assertShop(Connection target) throws Exception {
        // Besides the names, the collation and both cascade rules are compared, so table options
        // and foreign key actions must carry over as well as the columns.
        assertEquals(Arrays.asList("customer", "orders"), tables(target));
        assertEquals(Arrays.asList("order_total", "shipping_fee"),
                new DatabaseInfo(target, TARGET).listRoutineNames().stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("utf8mb4_bin"), query(target, "SELECT TABLE_COLLATION FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = '" + TARGET + "' AND TABLE_NAME = 'customer'"));
        assertEquals(Arrays.asList("CASCADE CASCADE"), query(target, "SELECT CONCAT(DELETE_RULE, ' ', UPDATE_RULE)"
                + " FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '" + TARGET + "'"));
    }

    @Test
    void createsTablesRowsForeignKeyAndProcedureFromJson() throws Exception {
        try (Connection target = TestServer.createDatabase(TARGET)) {
            synchronize(target, withData);

            assertShop(target);
            assertEquals(Arrays.asList("Ann", "O'Brien"), query(target, "SELECT name FROM customer ORDER BY id"));
            // amount is read as text, so the 20-digit decimal must arrive without rounding.
            assertEquals(Arrays.asList("12.50", "123456789012345678.91"), query(target, "SELECT amount FROM orders ORDER BY id"));
        }
        try (Connection target = TestServer.createDatabase(TARGET)) {
            synchronize(target, noData);

            assertShop(target);
            // From the -nodata dump the structure is rebuilt, but no rows are inserted.
            assertEquals(Arrays.asList("0"), query(target, "SELECT COUNT(*) FROM customer"));
        }
    }

    @Test
    void synchronizesFromFetchedStructure() throws Exception {
        try (Connection source = TestServer.createDatabase(SOURCE + "_fetched", TestServer.SHOP);
             Connection target = TestServer.createDatabase(TARGET)) {
            // Here the reference is an in-memory DatabaseStructure instead of JSON. With true it
            // carries rows, as the order count of 2 confirms.
            DatabaseStructure reference = new DatabaseInfo(source, SOURCE + "_fetched").fetchStructure(true);
            new DBMSStructureSynchronizer(target, TARGET, reference).synchronize();

            assertShop(target);
            assertEquals(Arrays.asList("2"), query(target, "SELECT COUNT(*) FROM orders"));
        } finally {
            TestServer.dropDatabase(SOURCE + "_fetched");
        }
    }

    @Test
    void addsMissingColumnsRecreatesChangedProcedureAndCreatesOnlyTaggedTables() throws Exception {
        // The target already has customer with only its key, plus both routines with other bodies
        // and no tag comments.
        try (Connection target = TestServer.createDatabase(TARGET,
                "CREATE TABLE customer (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY)",
                "CREATE PROCEDURE order_total(IN p_customer INT, OUT p_total DECIMAL(20,2)) BEGIN SELECT 0 INTO p_total; END",
                "CREATE FUNCTION shipping_fee(p_amount DECIMAL(10,2)) RETURNS DECIMAL(10,2) DETERMINISTIC RETURN 0")) {
            // Only the core tag is requested. In SHOP, customer and both routines carry it and
            // orders does not.
            synchronize(target, withData, "core");

            // The missing email and name columns are appended after id, in the reference order.
            assertEquals(Arrays.asList("id", "email", "name"), query(target, "SELECT COLUMN_NAME FROM information_schema.COLUMNS"
                    + " WHERE TABLE_SCHEMA = '" + TARGET + "' AND TABLE_NAME = 'customer' ORDER BY ORDINAL_POSITION"));
            assertTrue(routineBody(target, "order_total").contains("SUM(amount)"), routineBody(target, "order_total"));
            assertTrue(routineBody(target, "shipping_fee").contains("IF(p_amount"), routineBody(target, "shipping_fee"));
            // orders is untagged, so it is never created.
            assertEquals(Arrays.asList("customer"), tables(target));
        }
        try (Connection target = TestServer.createDatabase(TARGET)) {
            // On an empty target, the tagged table is created together with its two rows.
            synchronize(target, withData, "core");

            assertEquals(Arrays.asList("customer"), tables(target));
            assertEquals(Arrays.asList("2"), query(target, "SELECT COUNT(*) FROM customer"));
        }
    }

    @Test
    void createsReferencedTablesBeforeTablesReferencingThem() throws Exception {
        try (Connection source = TestServer.createDatabase(SOURCE + "_chain",
                "CREATE TABLE a (id INT NOT NULL PRIMARY KEY)",
                "CREATE TABLE b (id INT NOT NULL PRIMARY KEY)",
                "CREATE TABLE hub (id INT NOT NULL PRIMARY KEY, a_id INT NOT NULL, b_id INT NOT NULL,"
                    + " FOREIGN KEY (a_id) REFERENCES a(id), FOREIGN KEY (b_id) REFERENCES b(id))",
                "CREATE TABLE leaf (id INT NOT NULL PRIMARY KEY, hub_id INT NOT NULL, FOREIGN KEY (hub_id) REFERENCES hub(id))");
             Connection target = TestServer.createDatabase(TARGET)) {
            // fetchStructure(false) gives the structure without rows. hub references a and b, and
            // leaf references hub, so creating a referencing table before the table it points to
            // would fail on the foreign key.
            new DBMSStructureSynchronizer(target, TARGET, new DatabaseInfo(source, SOURCE + "_chain").fetchStructure(false)).synchronize();

            // tables() sorts the names, so this checks that all four tables were created, not the
            // order they were created in.
            assertEquals(Arrays.asList("a", "b", "hub", "leaf"), tables(target));
        } finally {
            TestServer.dropDatabase(SOURCE + "_chain");
        }
    }

    @Test
    void dumpWritesRowsAsEscapedInserts() throws Exception {
        try (Connection target = TestServer.createDatabase(TARGET, TestServer.SHOP)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An empty reference is enough, because dump reads the named table from the target
            // connection.
            DatabaseStructure none = new DatabaseStructure(Collections.emptyList(), Collections.emptyList());

            // dump returns the number of rows written, here the two customers.
            assertEquals(2, new DBMSStructureSynchronizer(target, TARGET, none).dump("customer", out));
            String sql = new String(out.toByteArray(), StandardCharsets.UTF_8);
            assertTrue(sql.startsWith("INSERT INTO `customer` (`id`,`email`,`name`) VALUES"), sql);
            // Every value is quoted as a string, including the numeric id, and the apostrophe is
            // doubled.
            assertTrue(sql.contains("('2','bob@example.com','O''Brien')"), sql);

            DbUtils.exec(target, "CREATE TABLE note (id INT NOT NULL PRIMARY KEY, body TEXT NULL, score INT NULL, price DECIMAL(30,10) NULL)");
            DbUtils.exec(target, "INSERT INTO note VALUES (1, NULL, NULL, NULL), (2, 'x', 7, 12345678901234567890.0123456789)");
            out.reset();
            new DBMSStructureSynchronizer(target, TARGET, none).dump("note", out);
            sql = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // A SQL NULL becomes an unquoted null, rows are separated by a comma and newline, and
            // a DECIMAL(30,10) keeps all its digits.
            assertTrue(sql.contains("('1',null,null,null),\n('2','x','7','12345678901234567890.0123456789')"), sql);
        }
    }

    @Test
    void versionHookMatchingReferenceLeavesDatabaseUntouched() throws Exception {
        String json = new String(Files.readAllBytes(withData), StandardCharsets.UTF_8);
        String version = new Gson().fromJson(json, DatabaseStructure.class).getDbVersion();
        try (Connection target = TestServer.createDatabase(TARGET)) {
            // This constructor takes the JSON text itself. The anonymous subclass overrides
            // tryGetDBVersion so the target reports the reference's version.
            new DBMSStructureSynchronizer(target, TARGET, json) {
                @Override
                protected String tryGetDBVersion(List<String> tags) {
                    return version;
                }
            }.synchronize();

            // With matching versions synchronize makes no changes, so the empty target stays
            // without tables.
            assertEquals(Collections.emptyList(), tables(target));
        }
    }
}
