/*
 * Immutable foreign-key description for one local column that refers to a column in another table.
 * It can render itself as a FOREIGN KEY clause. Its name is the local column name, and equality
 * and hashing use all five fields.
 */
package com.eltefen.dbmsstruct.model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class Constrain implements DbObject, WithSQLDefinition {

    /**
     * Column name
     */
    private final String columnName;

    private final String referenceTable;

    private final String referenceColumnName;

    private final ConstrainRule updateRule;

    private final ConstrainRule deleteRule;

    public Constrain(String columnName, String referenceTable, String referenceColumnName, ConstrainRule updateRule, ConstrainRule deleteRule) {
        this.columnName = columnName;
        this.referenceTable = referenceTable;
        this.referenceColumnName = referenceColumnName;
        this.updateRule = updateRule;
        this.deleteRule = deleteRule;
    }

    /**
     * Returns the local column name, so DbObject users see the constraint under that column.
     */
    @Override
    public String getName() {
        return columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getReferenceTable() {
        return referenceTable;
    }

    public String getReferenceColumnName() {
        return referenceColumnName;
    }

    public ConstrainRule getUpdateRule() {
        return updateRule;
    }

    public ConstrainRule getDeleteRule() {
        return deleteRule;
    }

    @Override
    public String getSQLDefinition() {
        final StringBuilder sb = new StringBuilder();

        sb.append("FOREIGN KEY ");

        // A blank column name leaves out the parenthesised local column list.
        if (!StringUtils.isBlank(getName())) {
            sb.append("(`").append(getName()).append("`) ");
        }

        sb.append("REFERENCES `").append(getReferenceTable()).append("`")
                .append("(`").append(getReferenceColumnName()).append("`) ");

        // Null, RESTRICT and NO_ACTION rules produce no clause. Other rules print their text
        // value, e.g. SET_NULL as SET NULL; the update rule follows the same test.
        if (!Objects.isNull(getDeleteRule()) && getDeleteRule() != ConstrainRule.RESTRICT && getDeleteRule() != ConstrainRule.NO_ACTION) {
            sb.append("ON DELETE ").append(getDeleteRule().getTextValue()).append(" ");
        }

        if (!Objects.isNull(getUpdateRule()) && getUpdateRule() != ConstrainRule.RESTRICT && getUpdateRule() != ConstrainRule.NO_ACTION) {
            sb.append("ON UPDATE ").append(getUpdateRule().getTextValue());
        }

        // Example: column user_id referencing users.id, with delete CASCADE and update RESTRICT,
        // yields FOREIGN KEY (`user_id`) REFERENCES `users`(`id`) ON DELETE CASCADE.
        return sb.toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Constrain that = (Constrain) o;
        // The two rules are enums and are compared by identity.
        return Objects.equals(columnName, that.columnName) &&
                Objects.equals(referenceTable, that.referenceTable) &&
                Objects.equals(referenceColumnName, that.referenceColumnName) &&
                updateRule == that.updateRule &&
                deleteRule == that.deleteRule;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(columnName)
                .append(referenceTable)
                .append(referenceColumnName)
                .append(updateRule)
                .append(deleteRule)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Constrain{" +
                "columnName='" + columnName + '\'' +
                ", referenceTable='" + referenceTable + '\'' +
                ", referenceColumnName='" + referenceColumnName + '\'' +
                ", updateRule=" + updateRule +
                ", deleteRule=" + deleteRule +
                '}';
    }
}
