/*
 * Immutable description of one table column as read from the database. It can render itself as a
 * MySQL column definition, or as an ALTER TABLE ADD COLUMN statement placed first or after a given
 * column. All fields are set once by the constructor, and equality and hashing cover every field,
 * ordinal included. As a result, the same column at another position compares unequal.
 */
package com.eltefen.dbmsstruct.model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class Column implements DbObject, WithSQLDefinition, WithSQLAlterAddDefinition<Column, Table> {

    /**
     * Column name
     */
    private final String name;

    /**
     * Column ordinal
     */
    private final int ordinal;

    /**
     * Column default value
     */
    private final String defaultValue;

    /**
     * Column nullable
     */
    private final boolean isNullable;

    /**
     * Column data type
     */
    private final DataType dataType;

    /**
     * Column charset
     */
    private final String charset;

    /**
     * Column collation
     */
    private final String collation;

    /**
     * Column sql type
     */
    private final String type;

    /**
     * Is autoincrement
     */
    private final boolean isAutoIncrement;

    /**
     * Is key
     */
    private final ColumnKey key;

    /**
     * Values are stored as given; a null defaultValue or collation is later left out of the SQL
     * definition.
     */
    public Column(String name, int ordinal, String defaultValue,
                  boolean isNullable, DataType dataType, String charset,
                  String collation, String type, boolean isAutoIncrement, ColumnKey key) {
        this.name = name;
        this.ordinal = ordinal;
        this.defaultValue = defaultValue;
        this.isNullable = isNullable;
        this.dataType = dataType;
        this.charset = charset;
        this.collation = collation;
        this.type = type;
        this.isAutoIncrement = isAutoIncrement;
        this.key = key;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getCharset() {
        return charset;
    }

    public String getCollation() {
        return collation;
    }

    public String getType() {
        return type;
    }

    public boolean isAutoIncrement() {
        return isAutoIncrement;
    }

    public ColumnKey getKey() {
        return key;
    }

    /**
     * Column sql definition
     */
    @Override
    public String getSQLDefinition() {
        final StringBuilder sb = new StringBuilder();

        // The name is wrapped in backticks and the full SQL type text is emitted as is, so type
        // rather than dataType drives the generated DDL.
        sb.append("`").append(getName()).append("`").append(" ").append(getType()).append(" ");

        if (!isNullable()) {
            sb.append("NOT NULL ");
        }

        if (!Objects.isNull(getDefaultValue())) {
            // A value starting with CURRENT_TIMESTAMP, in any case and with any suffix such as
            // (3), is written bare so it stays a function call. Any other value is quoted after
            // DataType.escapeLiteral.
            if (StringUtils.startsWithIgnoreCase(getDefaultValue(), "CURRENT_TIMESTAMP")) {
                sb.append("DEFAULT ").append(getDefaultValue()).append(" ");
            } else {
                sb.append("DEFAULT '").append(DataType.escapeLiteral(getDefaultValue())).append("' ");
            }
        }

        if (isAutoIncrement()) {
            sb.append("AUTO_INCREMENT ");
        }

        // Only collation is written; charset is not part of the definition.
        if (!Objects.isNull(getCollation())) {
            sb.append("COLLATE '").append(getCollation()).append("' ");
        }

        // trim drops the trailing space each clause leaves. E.g. id, int(11), not nullable, no
        // default, auto-increment gives `id` int(11) NOT NULL AUTO_INCREMENT.
        return sb.toString().trim();
    }

    @Override
    public String getSQLAlterAddDefinition(final Column after, final Table table) {
        final StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE `").append(table.getName()).append("` ")
                .append("ADD COLUMN ").append(getSQLDefinition()).append(" ");

        if (!Objects.isNull(after)) {
            sb.append("AFTER `").append(after.getName()).append("`");
        } else {
            sb.append("FIRST");
        }

        return sb.toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Column column = (Column) o;
        // key is an enum and is compared by identity; the object fields go through Objects.equals
        // so nulls compare equal.
        return ordinal == column.ordinal &&
                isNullable == column.isNullable &&
                isAutoIncrement == column.isAutoIncrement &&
                Objects.equals(name, column.name) &&
                Objects.equals(defaultValue, column.defaultValue) &&
                Objects.equals(dataType, column.dataType) &&
                Objects.equals(charset, column.charset) &&
                Objects.equals(collation, column.collation) &&
                Objects.equals(type, column.type) &&
                key == column.key;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, keeping the two consistent.
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(ordinal)
                .append(defaultValue)
                .append(isNullable)
                .append(dataType)
                .append(charset)
                .append(collation)
                .append(type)
                .append(isAutoIncrement)
                .append(key)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Column{" +
                "name='" + name + '\'' +
                ", ordinal=" + ordinal +
                ", defaultValue='" + defaultValue + '\'' +
                ", isNullable=" + isNullable +
                ", dataType=" + dataType +
                ", charset='" + charset + '\'' +
                ", collation='" + collation + '\'' +
                ", type='" + type + '\'' +
                ", isAutoIncrement=" + isAutoIncrement +
                ", key=" + key +
                '}';
    }
}
