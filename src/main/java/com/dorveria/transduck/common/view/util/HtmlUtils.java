/*
 * Parses markup into a Spanned. On API 24 and up it calls the overload with FROM_HTML_MODE_LEGACY,
 * and below that the older single-argument method. Null input gives null.
 */
package com.dorveria.transduck.common.view.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlUtils {

    /**
     * 把 String 转为 HTML 格式
     */
    public static Spanned fromHtml(String content) {
        if (content != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                return Html.fromHtml(content);
            }
        }
        return null;
    }

}
