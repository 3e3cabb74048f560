/*
 * Builds analytics properties for a page and attaches them to an Android View through the shared
 * SensorsTracker, either from a PageSource's entry fields or from a bare page name. Nothing is
 * attached when the view, the source or the page name is null. The two-argument overload passes no
 * extra properties.
 */
package com.dorveria.transduck.feature.analytics.events;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import com.dorveria.third.sensorsanalytics.SensorsTracker;
import com.dorveria.transduck.feature.analytics.source.PageSource;

/**
 * 统计页面事件
 */

public final class PageViewTracker {

    public static void trackPageSource(View item, PageSource source, Map<String, Object> others) {

        if (item == null || source == null) {
            return;
        }

        // 当数据不完整时，return
        if (source.getPageName() == null) {
            return;
        }

        // 否则统计页面视图
        Map<String, Object> properties = new HashMap<>();
        properties.put("from", source.getFrom());
        properties.put("from_order", source.getFromOrder());
        properties.put("from_category", source.getFromCategory());
        properties.put("page_name", source.getPageName());

        // putAll runs after the fixed keys, so an entry in others named page_name, for example,
        // overwrites the page name taken from the source.
        if (others != null) {
            properties.putAll(others);
        }

        SensorsTracker.getInstance().setViewProperties(item, properties);
    }

    public static void trackPageName(View item, String pageName, Map<String, Object> others) {

        if (item == null || pageName == null) {
            return;
        }

        // 否则统计页面视图
        Map<String, Object> properties = new HashMap<>();
        properties.put("page_name", pageName);

        if (others != null) {
            properties.putAll(others);
        }

        SensorsTracker.getInstance().setViewProperties(item, properties);
    }

    public static void trackPageSource(View item, PageSource source) {
        trackPageSource(item, source, null);
    }

}
