/*
 * Foreign-key referential actions, each carrying the SQL text used when rendering clauses and when
 * looking a rule up.
 */
package com.eltefen.dbmsstruct.model;

import org.apache.commons.lang3.StringUtils;

public enum ConstrainRule {

    RESTRICT,
    CASCADE,
    SET_NULL("SET NULL"),
    NO_ACTION("NO ACTION"),
    SET_DEFAULT("SET DEFAULT");

    private final String textValue;

    /**
     * Constants without explicit text use their own name, e.g. RESTRICT and CASCADE.
     */
    ConstrainRule() {
        this(null);
    }

    ConstrainRule(final String textValue) {
        if (textValue == null) {
            this.textValue = name();
        } else {
            this.textValue = textValue;
        }
    }

    /**
     * Exact, case-sensitive text match: SET NULL gives SET_NULL, while SET_NULL or null gives
     * null.
     */
    public static ConstrainRule byTextValue(String textValue) {
        for (ConstrainRule r : ConstrainRule.values()) {
            if (StringUtils.equals(r.textValue, textValue)) {
                return r;
            }
        }

        return null;
    }

    public String getTextValue() {
        return textValue;
    }
}
