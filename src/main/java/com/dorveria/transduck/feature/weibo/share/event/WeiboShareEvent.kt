package com.dorveria.transduck.feature.weibo.share.event

/**
 * The result of a Weibo share started by the page with [pageId]: [code] 0 when it was handed to
 * Weibo.
 */
class WeiboShareEvent(val pageId: Int, val code: Int)
