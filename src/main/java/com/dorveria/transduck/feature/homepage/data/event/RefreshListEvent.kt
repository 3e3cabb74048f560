package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by the feed list: [isFromList] true asks the feed to refresh, false to load more. The feed
 * answers with a DataSyncEvent.
 */
class RefreshListEvent(val isFromList: Boolean = false)
