package com.dorveria.transduck.common.view.util;

import android.content.res.Resources;
import android.widget.TextView;

public final class TextViewUtils {

    /**
     * 将 String 转成 HTML 格式后，设置到 TextView 中
     */
    public static void setHtmlText(TextView textView, String content) {
        if (textView != null) {
            // Null content sets null text, clearing the view.
            textView.setText(HtmlUtils.fromHtml(content));
        }
    }

    /**
     * 根据资源 ID 取得 String，将 String 转成 HTML 格式后，设置到 TextView 中
     */
    public static void setTextRes(TextView textView, int stringResId) {
        if (textView != null) {
            try {
                Resources resources = textView.getResources();
                String content = resources.getString(stringResId);
                setHtmlText(textView, content);
            } catch (Resources.NotFoundException e) {
                // Ignore the ResourceNotFoundException
            }
        }
    }

}
