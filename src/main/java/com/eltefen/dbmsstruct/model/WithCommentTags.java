/*
 * Lets a model object with a free-text comment expose tags embedded in that comment as a JSON
 * object. getTags takes the text from the first '{' to the last '}' and parses it with Gson. It
 * returns the string form of each primitive in the object's "tags" array. A blank comment, missing
 * braces, a parse failure or any other shape yields an empty list instead of an exception.
 */
package com.eltefen.dbmsstruct.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public interface WithCommentTags
{
    String getComment();

    default List<String> getTags()
    {
        final String comment = StringUtils.trimToEmpty(this.getComment());
        if(comment.isEmpty()) {
            return Collections.emptyList();
        }

        final int startTagsPos = comment.indexOf('{');
        if(startTagsPos < 0) {
            return Collections.emptyList();
        }
        final int endTagsPos = comment.lastIndexOf('}');
        // If the last '}' does not come after the first '{', there is no range to parse.
        if(endTagsPos <= startTagsPos) {
            return Collections.emptyList();
        }

        // Braces inside the text are not matched pairwise; everything between the outermost ones
        // is parsed as one value.
        final String json = comment.substring(startTagsPos, endTagsPos+1);
        final JsonElement jsonElement;
        try {
            jsonElement = JsonParser.parseString(json);
        } catch(final JsonParseException ex) {
            return Collections.emptyList();
        }
        if(Objects.isNull(jsonElement) || !jsonElement.isJsonObject()) {
            return Collections.emptyList();
        }

        final JsonObject jsonObject = jsonElement.getAsJsonObject();

        final JsonElement tags = jsonObject.get("tags");
        if(Objects.isNull(tags) || !tags.isJsonArray()) {
            return Collections.emptyList();
        }

        final JsonArray tagsArray = tags.getAsJsonArray();
        final List<String> tagsList = new ArrayList<>();
        // Non-primitive entries (objects, arrays, JSON null) are skipped, and numbers and booleans
        // become their text: a comment "Users {"tags": ["core", 2, {"x": 1}]}" yields ["core",
        // "2"].
        for(final JsonElement element : tagsArray) {
            if(Objects.isNull(element) || !element.isJsonPrimitive()) {
                continue;
            }

            tagsList.add(element.getAsJsonPrimitive().getAsString());
        }

        return tagsList;
    }
}
