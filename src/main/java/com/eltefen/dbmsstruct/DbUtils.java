/*
 * Static JDBC helpers. They load the MySQL driver class once when DbUtils initialises, open a
 * connection and switch it to a named database, and run plain statements. They also lend a
 * prepared statement to a callback while keeping ownership of its lifetime, and parse yes/no style
 * flags.
 */
package com.eltefen.dbmsstruct;

import com.eltefen.dbmsstruct.model.unchecked.Consumer;
import com.eltefen.dbmsstruct.model.unchecked.Function;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

public class DbUtils {

    static {
        // A missing driver becomes an unchecked error during class initialisation, so the first
        // use of DbUtils fails.
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void exec(final Connection connection, String query) throws Exception {
        try (Statement s = connection.createStatement()) {
            s.execute(query);
        }
    }

    /**
     * The statement is closed once the function returns or throws. The function must therefore
     * read everything it needs before returning and must not keep the statement.
     */
    public static <R> R withConnection(Connection connection, String query, Function<PreparedStatement, R> function) throws Exception {
        try (final PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            return function.apply(preparedStatement);
        }
    }

    /**
     * Same ownership rule as the function variant, for callbacks that return nothing.
     */
    public static void withConnection(Connection connection, String query, Consumer<PreparedStatement> consumer) throws Exception {
        try (final PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            consumer.accept(preparedStatement);
        }
    }

    /**
     * YES, true, on or a non-zero digit string give true, and NO, false, off or an all-zero digit
     * string give false, ignoring case. Null, blank or anything else returns defaultValue; e.g. 2
     * gives true, 00 false, maybe the default.
     */
    public static boolean mysqlYesNoToBoolean(final String s, final boolean defaultValue) {
        if ("YES".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s)
                || (StringUtils.isNumeric(s) && Integer.parseInt(s) != 0)) {
            return true;
        } else if ("NO".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s)
                || (StringUtils.isNumeric(s) && Integer.parseInt(s) == 0)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * The connection is returned still open, and the caller must close it.
     */
    public static Connection getConnection(final String url, final String database, final String user, final String password) throws Exception {
        final Connection c = DriverManager.getConnection(url, user, password);
        // backticks inside the identifier are doubled so the name cannot leave the quoting
        exec(c, String.format("USE `%s`", StringUtils.replace(database, "`", "``")));

        return c;
    }

}
