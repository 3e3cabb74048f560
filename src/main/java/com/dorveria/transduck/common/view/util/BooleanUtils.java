/*
 * Unboxes a possibly null Boolean, returning the given fallback, or false, when it is null instead
 * of throwing on auto-unboxing.
 */
package com.dorveria.transduck.common.view.util;

public final class BooleanUtils {

    /**
     * 如果值不为 null，返回值，否则返回默认值
     */
    public static boolean orDefault(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * 如果值不为 null，返回值，否则返回 false
     */
    public static boolean orFalse(Boolean value) {
        return orDefault(value, false);
    }

}
