/*
 * Models a table with its options, columns, string-keyed indexes, constraints and optional initial
 * data rows, and builds its CREATE TABLE IF NOT EXISTS statement. Name and options are fixed at
 * construction, while the collections are attached through chained setters. getSQLDefinition reads
 * columns, indexes and constraints directly, so all three must be set before it is called. The
 * table-level character set and collation clauses are derived from the columns' charsets. equals
 * and hashCode cover every field, initial data included.
 */
package com.eltefen.dbmsstruct.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class Table implements DbObject, WithCommentTags, WithSQLDefinition
{
    private final String name;
    private final String collate;
    private final String engine;
    private final String comment;

    private List<Column>      columns;
    private Map<String, Index> indexes;
    private List<Constrain>    constrains;

    /**
     * Rows of string values; getSQLDefinition does not read them.
     */
    private List<String[]> initialData;

    public Table(
        final String name,
        final String collate,
        final String engine,
        final String comment,
        final List<Column> columns
    )
    {
        this.name = name;
        this.collate = collate;
        this.engine = engine;
        this.comment = comment;
        this.columns = columns;
    }

    public Table(final String name, final String collate, final String engine, final String comment)
    {
        // Starts with an empty ArrayList of columns, while indexes and constraints stay null until
        // their setters run.
        this(name, collate, engine, comment, new ArrayList<>());
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    public String getCollate()
    {
        return collate;
    }

    public String getEngine()
    {
        return engine;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    public Table setColumns(final List<Column> columns)
    {
        this.columns = columns;
        return this;
    }

    public Map<String, Index> getIndexes()
    {
        return indexes;
    }

    public Table setIndexes(final Map<String, Index> indexes)
    {
        this.indexes = indexes;
        return this;
    }

    public List<Constrain> getConstrains()
    {
        return constrains;
    }

    public Table setConstrains(final List<Constrain> constrains)
    {
        this.constrains = constrains;
        return this;
    }

    public List<String[]> getInitialData()
    {
        return initialData;
    }

    public Table setInitialData(final List<String[]> initialData)
    {
        this.initialData = initialData;
        return this;
    }

    @Override
    public String getComment()
    {
        return this.comment;
    }

    @Override
    public String getSQLDefinition()
    {
        final StringBuilder builder = new StringBuilder();
        final List<Column> columns = this.getColumns();
        final Map<String, Index> indexes = this.getIndexes();
        final List<Constrain> constrains = this.getConstrains();


        // CREATE {TEMPORARY} TABLE [IF NOT EXISTS] {table_name} ({create_definition})
        builder.append("CREATE TABLE IF NOT EXISTS `").append(this.getName()).append("` (\n\t");

        final List<String> definitions = new ArrayList<>();
        // Order is all columns, then indexes in the map's iteration order, then constraints,
        // joined by comma, newline and tab.
        definitions.addAll(columns.stream().map(Column::getSQLDefinition).collect(Collectors.toList()));
        definitions.addAll(indexes.values().stream().map(Index::getSQLDefinition).collect(Collectors.toList()));
        definitions.addAll(constrains.stream().map(Constrain::getSQLDefinition).collect(Collectors.toList()));

        builder.append(definitions.stream().collect(Collectors.joining(",\n\t")));
        builder.append("\n) ENGINE = ").append(getEngine()).append(" ");

        // Distinct non-null column charsets; columns without a charset are ignored.
        final List<String> charsets = columns.stream()
                                             .map(column -> column.getCharset())
                                             .filter(Objects::nonNull)
                                             .distinct()
                                             .collect(Collectors.toList());

        // CHARACTER SET is written only when every column that has a charset shares the same one:
        // [utf8mb4, null, utf8mb4] yields one entry, while [utf8mb4, latin1] yields two and no
        // clause.
        if(charsets.size() == 1) {
            builder.append("CHARACTER SET '").append(charsets.get(0)).append("' ");
        }

        // With a single charset, COLLATE is written only if the collation starts with that charset
        // plus "_": utf8mb4 with utf8mb4_general_ci is written, utf8mb4 with latin1_swedish_ci is
        // dropped. With zero or several charsets any non-blank collation is written.
        if(!StringUtils.isBlank(this.getCollate()) && (charsets.size() != 1 || this.getCollate().startsWith(charsets.get(0) + "_"))) {
            builder.append("COLLATE '").append(this.getCollate()).append("' ");
        }

        if(!StringUtils.isBlank(this.getComment())) {
            // The comment passes through DataType.escapeLiteral before being put between single
            // quotes.
            builder.append("COMMENT '").append(DataType.escapeLiteral(this.getComment())).append("'");
        }

        // The trim removes the space left after the last table option.
        return builder.toString().trim();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Table table = (Table) o;
        return new EqualsBuilder()
            .append(name, table.name)
            .append(collate, table.collate)
            .append(engine, table.engine)
            .append(comment, table.comment)
            .append(columns, table.columns)
            .append(indexes, table.indexes)
            .append(constrains, table.constrains)
            .append(initialData, table.initialData)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
            .append(name)
            .append(collate)
            .append(engine)
            .append(comment)
            .append(columns)
            .append(indexes)
            .append(constrains)
            .append(initialData)
            .toHashCode();
    }

    @Override
    public String toString()
    {
        return "Table{" +
            "name='" + name + '\'' +
            ", collate='" + collate + '\'' +
            ", engine='" + engine + '\'' +
            ", comment='" + comment + '\'' +
            ", columns=" + columns +
            ", indexes=" + indexes +
            ", constrains=" + constrains +
            ", initialData=" + initialData +
            '}';
    }
}
