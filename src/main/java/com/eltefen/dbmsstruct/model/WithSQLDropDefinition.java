/*
 * Implemented by database objects that can render their own SQL DROP statement.
 */
package com.eltefen.dbmsstruct.model;

public interface WithSQLDropDefinition
{
    String getSQLDropDefinition();
}
