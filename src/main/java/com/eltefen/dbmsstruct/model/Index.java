/*
 * Holds one table index (name, uniqueness flag and ordered column names) and renders it as the key
 * clause placed inside a CREATE TABLE body. getSQLDefinition picks one of three prefixes, primary,
 * unique or plain, then appends the backtick-quoted column list. equals and hashCode cover all
 * three fields, so the same columns in a different order make a different index.
 */
package com.eltefen.dbmsstruct.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Index implements DbObject, WithSQLDefinition
{
    /**
     * An index whose name equals this exactly (case-sensitive) is rendered as PRIMARY KEY whatever
     * isUnique says, and its name is not written out.
     */
    private static final transient String PRIMARY_NAME = "PRIMARY";

    private final String      name;
    private final boolean     isUnique;
    private final List<String> columns;

    public Index(final String name, final boolean isUnique, final List<String> columns)
    {
        this.name = name;
        this.isUnique = isUnique;
        // The list is stored as given, so later changes to it show up in getSQLDefinition, equals
        // and hashCode.
        this.columns = columns;
    }

    public Index(final String name, final boolean isUnique)
    {
        this(name, isUnique, new ArrayList<>());
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    public boolean isUnique()
    {
        return isUnique;
    }

    public List<String> getColumns()
    {
        return columns;
    }

    @Override
    public String getSQLDefinition()
    {
        final StringBuilder builder = new StringBuilder();
        if (StringUtils.equals(Index.PRIMARY_NAME, this.getName())) {
            builder.append("PRIMARY KEY ");
        }
        else if (this.isUnique()) {
            builder.append("UNIQUE KEY ");
            if (!Objects.isNull(this.getName()) && !this.getName().isEmpty()) {
                builder.append("`").append(this.getName()).append("` ");
            }
        }
        else {
            // A non-unique index with a null or empty name gets no prefix at all, leaving only the
            // column list.
            if (!Objects.isNull(this.getName()) && !this.getName().isEmpty()) {
                builder.append("KEY `").append(this.getName()).append("` ");
            }
        }

        // Each part ends in a space that the final trim removes; e.g. Index("idx", false, [a, b])
        // gives "KEY `idx` (`a`, `b`)", and an empty column list leaves just the prefix.
        if (!this.getColumns().isEmpty()) {
            builder.append("(")
                   .append(this.getColumns().stream().map(column -> String.format("`%s`", column)).collect(Collectors.joining(", ")))
                   .append(") ");
        }

        return builder.toString().trim();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Index index = (Index) o;
        return new EqualsBuilder()
            .append(isUnique, index.isUnique)
            .append(name, index.name)
            .append(columns, index.columns)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
            .append(name)
            .append(isUnique)
            .append(columns)
            .toHashCode();
    }

    @Override
    public String toString()
    {
        return "Index{" +
            "name='" + name + '\'' +
            ", isUnique=" + isUnique +
            ", columns=" + columns +
            '}';
    }
}
