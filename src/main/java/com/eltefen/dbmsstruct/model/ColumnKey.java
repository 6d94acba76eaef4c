/*
 * Key kinds a column can carry, with a lookup by exact constant name.
 */
package com.eltefen.dbmsstruct.model;

import org.apache.commons.lang3.StringUtils;

public enum ColumnKey {

    PRI, // primary key
    UNI, // uniq
    MUL; // multiple

    /**
     * Matching is exact and case-sensitive: PRI gives PRI, while pri, blank or null gives null.
     */
    public static ColumnKey byByName(final String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }

        for (ColumnKey columnKey : ColumnKey.values()) {
            if (StringUtils.equals(columnKey.name(), name)) {
                return columnKey;
            }
        }

        return null;
    }

}
