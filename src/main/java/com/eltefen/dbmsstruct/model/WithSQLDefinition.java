package com.eltefen.dbmsstruct.model;

/**
 * Shared by tables, indexes and routines so each renders its own SQL.
 */
public interface WithSQLDefinition
{
    /**
     * Returns equivalent SQL definition for the db object
     *
     * @return SQL definition
     */
    String getSQLDefinition();
}
