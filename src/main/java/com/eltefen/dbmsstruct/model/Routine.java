/*
 * Models a stored routine, whose type string decides between procedure and function, and generates
 * its CREATE and DROP statements. Parameters are attached after construction through
 * setParameters. getSQLDefinition splits them into named ones, which form the argument list, and
 * unnamed ones, each emitted as a RETURNS clause. It then appends the determinism, security and
 * comment clauses and the raw body. The nested RoutineParameter renders a single argument with an
 * optional mode.
 */
package com.eltefen.dbmsstruct.model;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Routine implements DbObject, WithCommentTags, WithSQLDefinition, WithSQLDropDefinition
{
    private final String name;
    private final String type;
    private final String definition;
    private final boolean isDeterministic;
    private final String securityType;
    private final String comment;
    /**
     * Not set by the constructor; it stays null until setParameters is called, and
     * getSQLDefinition streams it without a check, so it must be set first.
     */
    private List<RoutineParameter> parameters;

    public Routine(final String name, final String type, final String definition, final boolean isDeterministic, final String securityType, final String comment)
    {
        this.name = name;
        this.type = type;
        this.definition = definition;
        this.isDeterministic = isDeterministic;
        this.securityType = securityType;
        this.comment = comment;
    }

    public String getType()
    {
        return type;
    }

    public List<RoutineParameter> getParameters()
    {
        return parameters;
    }

    public Routine setParameters(final List<RoutineParameter> parameters)
    {
        this.parameters = parameters;
        return this;
    }

    public String getDefinition()
    {
        return definition;
    }

    public boolean isDeterministic()
    {
        return isDeterministic;
    }

    public String getSecurityType()
    {
        return securityType;
    }

    @Override
    public String getComment()
    {
        return comment;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getSQLDefinition()
    {
        final StringBuilder builder = new StringBuilder();

        // Compared case-insensitively, so "function" also counts; the type itself is written out
        // as stored.
        final boolean isFunction = StringUtils.equalsIgnoreCase("FUNCTION", this.getType());
        builder.append("CREATE ").append(getType()).append(" `").append(getName()).append("` ");
        // For functions each named parameter is rebuilt with a null mode so no mode is written:
        // ("a", "IN", "INT") renders as "`a` INT" in a FUNCTION but "IN `a` INT" in a PROCEDURE.
        // Arguments are joined by a comma, newline and tab.
        builder.append("(")
               .append(this.getParameters().stream()
                           .filter(parameter -> !Objects.isNull(parameter.getName()))
                           .map(parameter -> isFunction ? new RoutineParameter(parameter.getName(), null, parameter.getType()).getSQLDefinition() : parameter.getSQLDefinition())
                           .collect(Collectors.joining(",\n\t")))
               .append(")\n");
        // a function's return type is the parameter without a name
        this.getParameters().stream()
            .filter(parameter -> Objects.isNull(parameter.getName()))
            .forEach(parameter -> builder.append("\tRETURNS ").append(parameter.getType()).append("\n"));
        // One of the two clauses is always emitted.
        builder.append("\t").append(this.isDeterministic() ? "DETERMINISTIC" : "NOT DETERMINISTIC").append("\n");
        if (!StringUtils.isBlank(this.getSecurityType())) {
            builder.append("\tSQL SECURITY ").append(getSecurityType()).append("\n");
        }
        if (!StringUtils.isBlank(this.getComment())) {
            // The comment passes through DataType.escapeLiteral before being put between single
            // quotes.
            builder.append("\tCOMMENT '").append(DataType.escapeLiteral(getComment())).append("'\n");
        }
        // The body is appended verbatim right after the previous clause's newline. Example:
        // FUNCTION f with parameters [(null, null, "INT"), ("a", "IN", "INT")], deterministic, no
        // security type or comment, body "RETURN a", gives "CREATE FUNCTION `f` (`a`
        // INT)\n\tRETURNS INT\n\tDETERMINISTIC\n\tRETURN a".
        builder.append(this.getDefinition());

        return builder.toString().trim();
    }

    @Override
    public String getSQLDropDefinition()
    {
        // e.g. type PROCEDURE and name p give "DROP PROCEDURE IF EXISTS `p`".
        return String.format("DROP %s IF EXISTS `%s`", this.getType(), this.getName());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Routine routine = (Routine) o;
        return new EqualsBuilder()
            .append(isDeterministic, routine.isDeterministic)
            .append(name, routine.name)
            .append(type, routine.type)
            .append(definition, routine.definition)
            .append(securityType, routine.securityType)
            .append(comment, routine.comment)
            .append(parameters, routine.parameters)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
            .append(name)
            .append(type)
            .append(definition)
            .append(isDeterministic)
            .append(securityType)
            .append(comment)
            .append(parameters)
            .toHashCode();
    }

    @Override
    public String toString()
    {
        return "Routine{" +
            "name='" + name + '\'' +
            ", type='" + type + '\'' +
            ", definition='" + definition + '\'' +
            ", isDeterministic=" + isDeterministic +
            ", securityType='" + securityType + '\'' +
            ", comment='" + comment + '\'' +
            ", parameters=" + parameters +
            '}';
    }

    /**
     * One routine argument; a null name marks the entry that Routine.getSQLDefinition turns into
     * the RETURNS clause.
     */
    public static class RoutineParameter implements WithSQLDefinition
    {
        private final String name;
        private final String mode;
        private final String type;

        public RoutineParameter(final String name, final String mode, final String type)
        {
            this.name = name;
            this.mode = mode;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public String getMode()
        {
            return mode;
        }

        public String getType()
        {
            return type;
        }

        @Override
        public String getSQLDefinition()
        {
            // A null, empty or whitespace-only mode drops the mode prefix; otherwise ("b", "OUT",
            // "TEXT") gives "OUT `b` TEXT".
            if(StringUtils.isBlank(this.getMode())) {
                return String.format("`%s` %s",
                    this.getName(),
                    this.getType()
                );
            }
            return String.format("%s `%s` %s",
                this.getMode(),
                this.getName(),
                this.getType()
            );
        }
    }
}
