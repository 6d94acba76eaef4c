/*
 * Unit checks that need no database. They cover the SQL text that foreign keys and columns
 * produce, how tags are read from a comment, and how yes/no words are parsed into booleans.
 */
package com.eltefen.dbmsstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltefen.dbmsstruct.model.Column;
import com.eltefen.dbmsstruct.model.Constrain;
import com.eltefen.dbmsstruct.model.ConstrainRule;
import com.eltefen.dbmsstruct.model.DataType;
import com.eltefen.dbmsstruct.model.WithCommentTags;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The rules that dumping and synchronizing rest on. */
class RulesTest {

    @Test
    void foreignKeyDefinitionWritesOnlyActiveRules() {
        // The fourth argument lands in ON UPDATE and the fifth in ON DELETE, so CASCADE then
        // SET_NULL gives ON DELETE SET NULL ON UPDATE CASCADE.
        assertEquals("FOREIGN KEY (`customer_id`) REFERENCES `customer`(`id`) ON DELETE SET NULL ON UPDATE CASCADE",
                new Constrain("customer_id", "customer", "id", ConstrainRule.CASCADE, ConstrainRule.SET_NULL).getSQLDefinition());
        // RESTRICT and NO_ACTION add no clause, leaving only the FOREIGN KEY ... REFERENCES part.
        assertEquals("FOREIGN KEY (`customer_id`) REFERENCES `customer`(`id`)",
                new Constrain("customer_id", "customer", "id", ConstrainRule.RESTRICT, ConstrainRule.NO_ACTION).getSQLDefinition());
    }

    @Test
    void columnDefaultIsQuotedUnlessCurrentTimestamp() {
        // A current_timestamp() default is written as is, so it stays a function call rather than
        // becoming a string.
        assertEquals("`created` timestamp NOT NULL DEFAULT current_timestamp()",
                new Column("created", 2, "current_timestamp()", false, null, null, null, "timestamp", false, null).getSQLDefinition());
        // Any other default is single-quoted with its inner quote doubled, so it's becomes
        // 'it''s'.
        assertEquals("`label` varchar(10) NOT NULL DEFAULT 'it''s'",
                new Column("label", 3, "it's", false, DataType.VARCHAR, null, null, "varchar(10)", false, null).getSQLDefinition());
    }

    @Test
    void tagsComeFromJsonInComment() {
        // Plain text, a JSON object without tags, and braces that are not JSON all give an empty
        // list instead of an error.
        assertEquals(Collections.emptyList(), ((WithCommentTags) () -> "core tables").getTags());
        assertEquals(Collections.emptyList(), ((WithCommentTags) () -> "{\"owner\":\"core\"}").getTags());
        assertEquals(Collections.emptyList(), ((WithCommentTags) () -> "Keyed by {id}").getTags());
        // The JSON may follow ordinary text, and the tags keep their array order.
        assertEquals(Arrays.asList("core", "audit"), ((WithCommentTags) () -> "Shop {\"tags\":[\"core\",\"audit\"]}").getTags());
    }

    @Test
    void yesNoValuesMapToBoolean() {
        assertTrue(DbUtils.mysqlYesNoToBoolean("YES", false));
        assertTrue(DbUtils.mysqlYesNoToBoolean("on", false));
        assertTrue(DbUtils.mysqlYesNoToBoolean("1", false));
        assertFalse(DbUtils.mysqlYesNoToBoolean("no", true));
        assertFalse(DbUtils.mysqlYesNoToBoolean("0", true));
        // A word outside the recognised ones falls back to the given default, here true.
        assertTrue(DbUtils.mysqlYesNoToBoolean("maybe", true));
        // A null value also yields the default.
        assertFalse(DbUtils.mysqlYesNoToBoolean(null, false));
    }
}
