package com.eltefen.dbmsstruct.model;

/**
 * Implemented by elements that can be added to an existing holder through ALTER.
 */
public interface WithSQLAlterAddDefinition<Previous extends WithSQLAlterAddDefinition, Holder extends DbObject> extends WithSQLDefinition
{
    /**
     * @param previous Previous object in SQL definition
     * @param holder   DB object, that contains it
     * @return Alter add part for SQL definition
     */
    String getSQLAlterAddDefinition(Previous previous, Holder holder);
}
