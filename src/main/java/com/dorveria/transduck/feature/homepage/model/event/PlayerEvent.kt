package com.dorveria.transduck.feature.homepage.model.event

/**
 * Posted by the feed's VideoViewHolder when its player starts playing on the page with [pageId].
 */
class PlayerEvent(val pageId: Int)
