/*
 * Fetches colors and drawables by resource id. It uses the theme-taking overloads on API 23 and
 * up, and the deprecated ones below that.
 */
package com.dorveria.transduck.common.view.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class ResourceUtils {

    /**
     * 根据 Context 以及 Color ID 获得颜色
     */
    @SuppressWarnings({"deprecation"})
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null theme resolves the resource without any theme attributes, just as the older
            // overload does.
            return context.getResources().getColor(id, null);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * 根据 Context 以及 DrawableID 获得图片
     */
    @SuppressWarnings({"deprecation"})
    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getDrawable(id, null);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

}
