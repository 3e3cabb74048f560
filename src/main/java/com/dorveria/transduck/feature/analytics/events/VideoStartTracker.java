/*
 * Reports a startPlay analytics event through SensorsTracker, with null text fields sent as empty
 * strings and millisecond times sent as whole seconds.
 */
package com.dorveria.transduck.feature.analytics.events;

import java.util.HashMap;
import java.util.Map;

import com.dorveria.third.sensorsanalytics.SensorsTracker;

public final class VideoStartTracker {

    public static void trackVideoStart(String pageName,
                                       String producerId,
                                       String producerName,
                                       String videoId,
                                       Integer videoDuration, // 毫秒
                                       Integer playedSeconds // 毫秒
    ) {
        // Replacing nulls keeps every text key in the event with a string value.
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

        Map<String, Object> props = new HashMap<>();
        props.put("page_name", pageName);
        props.put("producer_id", producerId);
        props.put("producer_nickname", producerName);
        props.put("video_id", videoId);
        // Integer division truncates: a duration of 61500 ms is sent as 61, and 999 ms as 0; a
        // null duration is sent as a null property rather than zero.
        props.put("video_duration", videoDuration != null ? videoDuration / 1000 : null);
        props.put("played_seconds", playedSeconds != null ? playedSeconds / 1000 : null);

        SensorsTracker.getInstance().track("startPlay", props);
    }
}
