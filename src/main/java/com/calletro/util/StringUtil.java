package com.calletro.util;

import com.google.gson.JsonPrimitive;

public class StringUtil {

    /**
     * Null and "" are empty; whitespace alone is not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for Boolean true and for the text "true" in any case (a JSON primitive by its text).
     */
    public static boolean booleanValue(Object value) {
        if (value instanceof JsonPrimitive) {
            value = ((JsonPrimitive) value).getAsString();
        }
        // The trim lets " true " count. Any other text, numbers included, is false.
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }
}
