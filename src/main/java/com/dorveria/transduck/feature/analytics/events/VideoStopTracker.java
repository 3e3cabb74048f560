/*
 * Reports a stopPlay analytics event through SensorsTracker with the same fields and conversions
 * as the start event plus a type string, so start and stop records for one video share the page,
 * producer and video keys.
 */
package com.dorveria.transduck.feature.analytics.events;

import java.util.HashMap;
import java.util.Map;

import com.dorveria.third.sensorsanalytics.SensorsTracker;

public final class VideoStopTracker {

    public static void trackVideoStop(String pageName,
                                      String producerId,
                                      String producerName,
                                      String videoId,
                                      String type,
                                      Integer videoDuration, // 毫秒
                                      Integer playedSeconds // 毫秒
    ) {
        if (pageName == null) {
            pageName = "";
        }

        if (producerId == null) {
            producerId = "";
        }

        if (producerName == null) {
            producerName = "";
        }

        if (videoId == null) {
            videoId = "";
        }

        // A null type is sent as an empty string, like the other text fields, so the type key is
        // always present.
        if (type == null) {
            type = "";
        }

        Map<String, Object> props = new HashMap<>();
        props.put("page_name", pageName);
        props.put("producer_id", producerId);
        props.put("producer_nickname", producerName);
        props.put("video_id", videoId);
        props.put("type", type);
        props.put("video_duration", videoDuration != null ? videoDuration / 1000 : null);
        // Played time is truncated to whole seconds: 125999 ms becomes 125.
        props.put("played_seconds", playedSeconds != null ? playedSeconds / 1000 : null);

        SensorsTracker.getInstance().track("stopPlay", props);
    }
}
