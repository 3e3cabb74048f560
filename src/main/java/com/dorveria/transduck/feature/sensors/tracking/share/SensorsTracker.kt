package com.dorveria.transduck.feature.sensors.tracking.share

import com.dorveria.third.sensorsanalytics.SensorsTracker as ThirdSensorsTracker

/**
 * The share event of the share dialog, sent through the Sensors Analytics wrapper.
 */
object SensorsTracker {

    /**
     * [duration] and [playedSeconds] are sent as they are; null values are left out.
     */
    @JvmStatic
    fun trackShare(pageName: String?, type: String?, videoId: String?, producerName: String?, title: String?,
                   category: String?, duration: Int?, playedSeconds: Int?, source: String?) {
        // Missing strings are sent as "", so those keys are always present. The two numbers are
        // left out instead.
        val properties = HashMap<String, Any>()
        properties["page_name"] = pageName ?: ""
        properties["type"] = type ?: ""
        properties["video_id"] = videoId ?: ""
        properties["producer_nickname"] = producerName ?: ""
        properties["title"] = title ?: ""
        properties["category"] = category ?: ""
        duration?.let { properties["video_duration"] = it }
        playedSeconds?.let { properties["played_seconds"] = it }
        properties["source"] = source ?: ""
        // All properties go out under the single event name "share".
        ThirdSensorsTracker.getInstance().track("share", properties)
    }
}
