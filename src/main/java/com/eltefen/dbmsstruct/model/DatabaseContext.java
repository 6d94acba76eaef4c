/*
 * Holds the connection and database name shared by subclasses; transient keeps the connection out
 * of Gson's default serialization.
 */
package com.eltefen.dbmsstruct.model;

import java.sql.Connection;

public class DatabaseContext {
    private final String dataBaseName;

    private final transient Connection connection;

    public DatabaseContext(Connection connection, String dataBaseName) {
        this.connection = connection;
        this.dataBaseName = dataBaseName;
    }

    protected Connection getConnection() {
        return connection;
    }

    String getDataBaseName() {
        return dataBaseName;
    }
}
