/*
 * Runs the command-line dump against a shop database and checks the JSON it writes, read back with
 * Gson. The database is built once from TestServer.SHOP before all tests and dropped after them.
 * Each test invokes the CLI afresh, once with default options and once with -nodata.
 */
package com.eltefen.dbmsstruct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltefen.dbmsstruct.model.Constrain;
import com.eltefen.dbmsstruct.model.ConstrainRule;
import com.eltefen.dbmsstruct.model.DatabaseStructure;
import com.eltefen.dbmsstruct.model.Routine;
import com.eltefen.dbmsstruct.model.Table;
import com.google.gson.Gson;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppTest {
    private static final String DB = "dbmsstruct_app";

    @BeforeAll
    static void createShop() throws Exception {
        // Only the CLI reads the database afterwards, so the connection that createDatabase
        // returns is closed at once.
        TestServer.createDatabase(DB, TestServer.SHOP).close();
    }

    @AfterAll
    static void dropShop() throws Exception {
        TestServer.dropDatabase(DB);
    }

    private static DatabaseStructure read(Path json) throws Exception {
        try (Reader reader = Files.newBufferedReader(json)) {
            return new Gson().fromJson(reader, DatabaseStructure.class);
        }
    }

    private static Table table(DatabaseStructure ds, String name) {
        // findFirst().get() throws when no table has the name, so a missing table fails the test
        // instead of yielding null.
        return ds.getTables().stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    @Test
    void dumpsStructureRowsAndVersionToJson() throws Exception {
        DatabaseStructure ds = read(TestServer.dumpWithCli(DB));

        Table customer = table(ds, "customer");
        // Columns come back in the order the CREATE TABLE declares them.
        assertEquals(Arrays.asList("id", "email", "name"),
                customer.getColumns().stream().map(c -> c.getName()).collect(Collectors.toList()));
        assertTrue(customer.getIndexes().get("uq_email").isUnique());
        assertEquals(Arrays.asList("email"), customer.getIndexes().get("uq_email").getColumns());
        // Row 1 is the second insert, so its auto-increment id is 2. Values are held as text, and
        // the apostrophe appears once rather than as the doubled SQL escape.
        assertArrayEquals(new String[]{"2", "bob@example.com", "O'Brien"}, customer.getInitialData().get(1));

        Table orders = table(ds, "orders");
        // Compares through Constrain equality, so the ON DELETE and ON UPDATE CASCADE rules from
        // the schema must both survive the dump.
        assertEquals(Arrays.asList(new Constrain("customer_id", "customer", "id", ConstrainRule.CASCADE, ConstrainRule.CASCADE)),
                orders.getConstrains());
        assertEquals(2, orders.getInitialData().size());

        Routine routine = ds.getRoutines().get(0);
        assertEquals("order_total", routine.getName());
        assertEquals(Arrays.asList("IN p_customer", "OUT p_total"), routine.getParameters().stream()
                .map(p -> p.getMode() + " " + p.getName()).collect(Collectors.toList()));
        // The test expects the version to be exactly 32 lowercase hex digits, and it shows the
        // actual value if it does not match.
        assertTrue(ds.getDbVersion().matches("[0-9a-f]{32}"), ds.getDbVersion());
    }

    @Test
    void noDataLeavesRowsOut() throws Exception {
        DatabaseStructure ds = read(TestServer.dumpWithCli(DB, "-nodata"));

        assertEquals(2, ds.getTables().size());
        // With -nodata, each table's rows are null rather than an empty list, and the table name
        // labels any failure.
        ds.getTables().forEach(t -> assertNull(t.getInitialData(), t.getName()));
    }
}
