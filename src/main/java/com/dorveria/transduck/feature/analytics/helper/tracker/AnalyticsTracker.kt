package com.dorveria.transduck.feature.analytics.helper.tracker

import com.dorveria.third.sensorsanalytics.SensorsTracker

/**
 * Tracks a tap on an element of a page.
 */
object AnalyticsTracker {

    @JvmStatic
    fun track(pageName: String, elementName: String) {
        // Every tap goes out as one "click" event; page_name and element_name tell taps apart.
        SensorsTracker.getInstance().track("click", hashMapOf<String, Any>(
                "page_name" to pageName,
                "element_name" to elementName))
    }
}
