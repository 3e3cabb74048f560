/*
 * Gson helpers. toJson serializes an object, and convert copies an object into another type by
 * serializing it and parsing the JSON back. Null input gives null.
 */
package com.dorveria.transduck.common.time;

import com.google.gson.Gson;

public class Json {

    public static <T> String toJson(final T target) {
        return target == null ? null : new Gson().toJson(target);
    }

    public static <T, S> T convert(final S source, final Class<T> type) {
        if (source == null) {
            return null;
        }
        final Gson gson = new Gson();
        return gson.fromJson(gson.toJson(source), type);
    }
}
