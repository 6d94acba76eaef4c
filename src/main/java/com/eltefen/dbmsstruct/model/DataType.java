/*
 * Maps column type names to conversions between strings and JDBC. set binds a string value by
 * parsing it into the type's Java value, and binds SQL NULL for a null string. get reads a column
 * back as a string, or as null. getForDump turns the value into an SQL literal, quoting and
 * escaping it by default, while VARBINARY emits a hex UNHEX call. Binary values travel as Base64
 * text through set and get.
 */
package com.eltefen.dbmsstruct.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Base64;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum DataType {
    VARCHAR("varchar", Types.VARCHAR) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setString(parameterIndex, value);
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getString(columnLabel);
        }
    },
    BIGINT("bigint", Types.BIGINT) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setLong(parameterIndex, Long.parseLong(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            // The getObject check is needed because getLong returns 0 for SQL NULL, which would
            // turn NULL into "0"; the numeric constants below repeat this pattern.
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getLong(columnLabel));
        }
    },
    INT("int", Types.INTEGER) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setInt(parameterIndex, Integer.parseInt(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getInt(columnLabel));
        }
    },
    DOUBLE("double", Types.DOUBLE) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setDouble(parameterIndex, Double.parseDouble(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getDouble(columnLabel));
        }
    },
    VARBINARY("varbinary", Types.VARBINARY) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            // The string is Base64, matching what get returns, so values read by get can be bound
            // back unchanged.
            ps.setBytes(parameterIndex, Base64.getDecoder().decode(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            byte[] bytes = rs.getBytes(columnLabel);
            return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
        }

        @Override
        public String getForDump(ResultSet rs, String columnLabel) throws Exception {
            byte[] bytes = rs.getBytes(columnLabel);
            // Bytes {0x0A, 0xFF} become UNHEX('0AFF'); a NULL column becomes the bare word null.
            return bytes == null ? "null" : String.format("UNHEX('%s')", bytesToHex(bytes));
        }

        // Each enum constant body is its own class, so this table is an instance field of
        // VARBINARY only.
        private final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // The mask stops sign extension: byte -1 becomes 255, which gives "F" and "F"
                // instead of indexing with a negative number.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }
    },
    /**
     * Bound and read as a Java int, and setNull uses Types.INTEGER rather than a small-integer
     * type code.
     */
    SMALLINT("smallint", Types.INTEGER) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setInt(parameterIndex, Integer.parseInt(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getInt(columnLabel));
        }
    },
    TEXT("text", Types.VARCHAR) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setString(parameterIndex, value);
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getString(columnLabel);
        }
    },
    TINYINT("tinyint", Types.INTEGER) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setInt(parameterIndex, Integer.parseInt(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getInt(columnLabel));
        }
    },
    /**
     * Parsing with BigDecimal keeps the exact digits. toPlainString avoids exponent form, so 1E+3
     * is read back as "1000".
     */
    DECIMAL("decimal", Types.DECIMAL) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setBigDecimal(parameterIndex, new BigDecimal(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            BigDecimal value = rs.getBigDecimal(columnLabel);
            return value == null ? null : value.toPlainString();
        }
    },
    MEDIUMINT("mediumint", Types.INTEGER) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setInt(parameterIndex, Integer.parseInt(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getInt(columnLabel));
        }
    },
    ENUM("enum", Types.VARCHAR) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setString(parameterIndex, value);
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getString(columnLabel);
        }
    },
    FLOAT("float", Types.FLOAT) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setFloat(parameterIndex, Float.parseFloat(value));
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getObject(columnLabel) == null ? null : String.valueOf(rs.getFloat(columnLabel));
        }
    },
    TINYTEXT("tinytext", Types.TINYINT) {
        @Override
        public void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception {
            ps.setString(parameterIndex, value);
        }

        @Override
        public String get(ResultSet rs, String columnLabel) throws Exception {
            return rs.getString(columnLabel);
        }
    };

    private final String typeName;
    /**
     * Used only by set, as the type code passed to setNull.
     */
    private final int sqlType;

    DataType(String typeName, int sqlType) {
        this.typeName = typeName;
        this.sqlType = sqlType;
    }

    /**
     * Matching ignores case, so "VARCHAR" and "varchar" give the same constant; an unknown or null
     * name returns null.
     */
    public static DataType byTypeName(String typeName) {
        for (DataType type : DataType.values()) {
            if (StringUtils.equalsIgnoreCase(type.getTypeName(), typeName)) {
                return type;
            }
        }
        return null;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSqlType() {
        return sqlType;
    }

    /**
     * Non-null values go to the constant's parser, so a non-numeric string for a numeric type
     * throws NumberFormatException from the parse call.
     */
    public void set(PreparedStatement ps, int parameterIndex, String value) throws Exception {
        if (Objects.isNull(value)) {
            ps.setNull(parameterIndex, getSqlType());
        } else {
            set0(ps, parameterIndex, value);
        }
    }

    protected abstract void set0(PreparedStatement ps, int parameterIndex, String value) throws Exception;

    public abstract String get(ResultSet rs, String columnLabel) throws Exception;

    /**
     * Default dump form quotes every value, numbers included. Example: 42 becomes '42' and NULL
     * becomes the bare word null.
     */
    public String getForDump(ResultSet rs, String columnLabel) throws Exception {
        String value = get(rs, columnLabel);
        return value == null ? "null" : String.format("'%s'", escapeLiteral(value));
    }

    static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes doubled. Example: a\'b becomes a\\''b, which
        // keeps the literal intact inside the surrounding single quotes.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

}
