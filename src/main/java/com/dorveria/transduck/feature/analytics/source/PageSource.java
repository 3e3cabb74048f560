/*
 * Holds where a page was entered from, its name and optional author and source details, and sends
 * one page-view event through SensorsTracker the first time a non-null page name is set. Entry
 * fields default to empty strings, while the page name and the author and source fields stay null
 * until set. Because setPageName sends the event at once, setSource, the author setters and
 * setSourceName must run before it for their values to be included; later changes are never
 * reported, since the tracked flag blocks further events for this instance.
 */
package com.dorveria.transduck.feature.analytics.source;

import java.util.HashMap;
import java.util.Map;

import com.dorveria.third.sensorsanalytics.SensorsTracker;

/**
 * 页面来源
 */

public final class PageSource {

    /**
     * 触发页面的入口
     */
    private String from = "";

    /**
     * 点击时排序
     */
    private String fromOrder = "";

    /**
     * 点击时分类
     */
    private String fromCategory = "";

    /**
     * 此页面名称
     */
    private String pageName;

    /**
     * 作者页、播放页的作者
     */
    private String authorId;

    private String authorNickname;

    /**
     * 播放页视频的来源
     */
    private String sourceName;

    /**
     * 是否已经统计了页面视图信息
     */
    private boolean tracked = false;

    /**
     * 设置来源
     *
     * @param from         触发页面的入口
     * @param fromOrder    点击时排序
     * @param fromCategory 点击时分类
     */
    public void setSource(String from, Integer fromOrder, String fromCategory) {
        this.from = from == null ? "" : from;
        // The order is stored one-based as text: a zero-based position of 0 becomes "1" and 4
        // becomes "5"; a null order leaves an empty string.
        this.fromOrder = fromOrder == null ? "" : String.valueOf(fromOrder + 1);
        this.fromCategory = fromCategory == null ? "" : fromCategory;
    }

    /**
     * 设置页面名，用于统计
     *
     * @param name
     */
    public void setPageName(String name) {
        // A null name is stored and sends nothing, leaving tracked false, so a later non-null name
        // can still send the event.
        this.pageName = name;
        // 当调用setPageName即可以统计页面视图
        trackPageView();
    }

    public String getPageName() {
        return this.pageName;
    }

    /**
     * Same as {@link #setPageName(String)}.
     */
    public void setScreenName(String name) {
        setPageName(name);
    }

    public String getScreenName() {
        return getPageName();
    }

    /**
     * The author fields and the source name go with the page view when set before the page name.
     */
    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorId() {
        return this.authorId;
    }

    public void setAuthorNickname(String authorNickname) {
        this.authorNickname = authorNickname;
    }

    public String getAuthorNickname() {
        return this.authorNickname;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getFrom() {
        return this.from;
    }

    public String getFromOrder() {
        return this.fromOrder;
    }

    public String getFromCategory() {
        return this.fromCategory;
    }

    // 统计页面视图
    private void trackPageView() {
        // 当已经统计过页面视图则直接return
        if (tracked) {
            // Only the first call with a non-null name sends an event; the flag is never reset.
            return;
        }

        // 当数据不完整时，return
        if (this.pageName == null) {
            return;
        }

        // 否则统计页面视图
        Map<String, Object> properties = new HashMap<>();
        properties.put("from", this.from);
        properties.put("from_order", this.fromOrder);
        properties.put("from_category", this.fromCategory);
        properties.put("page_name", this.pageName);
        // Optional fields are added only when non-null, so unset author or source keys are absent
        // from the event instead of being sent as null.
        if (this.authorId != null) {
            properties.put("producer_id", this.authorId);
        }
        if (this.authorNickname != null) {
            properties.put("producer_nickname", this.authorNickname);
        }
        if (this.sourceName != null) {
            properties.put("source_name", this.sourceName);
        }
        SensorsTracker.getInstance().trackViewScreen("", properties);

        tracked = true;
    }

}
