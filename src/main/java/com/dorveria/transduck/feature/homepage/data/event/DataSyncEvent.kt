package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by the feed after each load: [jsonData] holds the items as JSON (all of them after a
 * refresh, only the new ones otherwise), or is empty.
 */
class DataSyncEvent(val isRefresh: Boolean, val jsonData: String)
