/*
 * Loads typefaces by name and keeps each loaded one in a static map, so later calls for the same
 * name reuse it.
 */
package com.dorveria.transduck.feature.typeface;

import android.content.Context;
import android.graphics.Typeface;

import com.dorveria.transduck.common.Logger;

import java.util.HashMap;

/**
 * 加载typeface
 */

public final class TypefaceCache {

    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface loadTypeface(Context context, String name) {
        Typeface typeface = typefaceCache.get(name);

        if (typeface == null) {
            try {
                // Built-in names all load the same bundled bold asset; other names load from the
                // path TypefaceConfig gives. On failure the error is logged, nothing is cached and
                // null is returned, so the next call tries again.
                typeface = TypefaceConfig.isBuiltIn(name)
                        ? Typeface.createFromAsset(context.getAssets(), "fonts/" + "NotoSansHans-Bold.otf")
                        : Typeface.createFromFile(TypefaceConfig.getFilePath(name));
                typefaceCache.put(name, typeface);
            } catch (Exception e) {
                Logger.log("TypefaceCache", e.getMessage());
            }
        }

        return typeface;
    }
}
