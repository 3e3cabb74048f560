/*
 * Caches the display density and pixel size in static fields. init must run first; until then the
 * width and height read 0 and the density stays at 2.0.
 */
package com.dorveria.transduck.common.view.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenMetrics {

    private static float density = 2.0f;

    private static int screenWidth;
    private static int screenHeight;

    public static void init(Context context) {
        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            density = displayMetrics.density;
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
    }

    /**
     * 把 dp 转换为 pixel
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1,
        // which is cast to 21 px.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

}
