package com.eltefen.dbmsstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server the tests use (system properties db.url, db.user, db.password or
 * environment variables DB_URL, DB_USER, DB_PASSWORD), and the databases they make on it.
 */
public final class TestServer {
    /**
     * A system property wins over the environment variable; the default applies only when both are
     * unset.
     */
    public static final String URL = setting("db.url", "DB_URL", "jdbc:mysql://127.0.0.1:3306/");
    public static final String USER = setting("db.user", "DB_USER", "root");
    /**
     * The password defaults to empty.
     */
    public static final String PASSWORD = setting("db.password", "DB_PASSWORD", "");

    /**
     * Two tables, a unique key, a foreign key, a binary collation, rows with a quote and a long decimal,
     * one procedure, one function, comments with a quote; customer and the routines tagged core.
     */
    public static final String[] SHOP = {
        "CREATE TABLE customer (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, email VARCHAR(64) NOT NULL,"
            + " name VARCHAR(64) NOT NULL, UNIQUE KEY uq_email (email)) COLLATE utf8mb4_bin COMMENT 'Shop''s customers {\"tags\":[\"core\"]}'",
        "CREATE TABLE orders (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, customer_id INT NOT NULL,"
            + " amount DECIMAL(20,2) NOT NULL DEFAULT 0,"
            + " FOREIGN KEY (customer_id) REFERENCES customer(id) ON DELETE CASCADE ON UPDATE CASCADE)",
        "INSERT INTO customer (email, name) VALUES ('ann@example.com', 'Ann'), ('bob@example.com', 'O''Brien')",
        "INSERT INTO orders (customer_id, amount) VALUES (1, 12.50), (2, 123456789012345678.91)",
        "CREATE PROCEDURE order_total(IN p_customer INT, OUT p_total DECIMAL(20,2)) COMMENT 'Owner''s total {\"tags\":[\"core\"]}'"
            + " BEGIN SELECT SUM(amount) INTO p_total FROM orders WHERE customer_id = p_customer; END",
        "CREATE FUNCTION shipping_fee(p_amount DECIMAL(10,2)) RETURNS DECIMAL(10,2) DETERMINISTIC COMMENT '{\"tags\":[\"core\"]}'"
            + " RETURN IF(p_amount >= 50, 0, 5)"
    };

    /**
     * Only static members; no instances.
     */
    private TestServer() {
    }

    private static String setting(String property, String variable, String defaultValue) {
        // The environment value serves as the default for the property lookup.
        String value = System.getProperty(property, System.getenv(variable));
        return value == null ? defaultValue : value;
    }

    /** Makes the database anew, runs the statements in it and returns a connection to it. */
    public static Connection createDatabase(String name, String... statements) throws Exception {
        // Dropping first lets CREATE DATABASE succeed even when an earlier run left the database
        // behind.
        dropDatabase(name);
        // This server-level connection is closed before the connection to the new database opens.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            DbUtils.exec(c, "CREATE DATABASE `" + name + "`");
        }
        // The caller owns the returned connection and must close it.
        Connection connection = DbUtils.getConnection(URL, name, USER, PASSWORD);
        for (String statement : statements) {
            DbUtils.exec(connection, statement);
        }
        return connection;
    }

    public static void dropDatabase(String name) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            DbUtils.exec(c, "DROP DATABASE IF EXISTS `" + name + "`");
        }
    }

    /** Runs the CLI on the database and returns the JSON file it wrote. */
    public static Path dumpWithCli(String database, String... options) throws Exception {
        // The temporary file is named after the database and removed when the JVM exits.
        Path out = Files.createTempFile(database, ".json");
        out.toFile().deleteOnExit();
        // Extra options such as -nodata go after the fixed arguments.
        List<String> args = new ArrayList<>(Arrays.asList("-uri", URL, "-db", database, "-u", USER, "-p", PASSWORD, "-o", out.toString()));
        args.addAll(Arrays.asList(options));
        App.main(args.toArray(new String[0]));
        return out;
    }

    /** The first column of every row the query returns, as text. */
    public static List<String> query(Connection connection, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // An SQL NULL becomes a null entry.
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
