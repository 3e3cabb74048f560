package com.dorveria.transduck.common.time;

import com.google.gson.e;

/**
 * Gson helpers. A new Gson instance is built per call, and null input gives null output.
 */
public class Json {

    public static <T> String toJson(final T target) {
        return target == null ? null : new e().a(target);
    }

    /**
     * Converts between types by serialising the source to JSON and parsing that JSON as the target
     * type.
     */
    public static <T, S> T fromJson(final S target, final Class<T> type) {
        if (target == null) {
            return null;
        }
        final e gson = new e();
        return gson.a(gson.a(target), type);
    }
}
