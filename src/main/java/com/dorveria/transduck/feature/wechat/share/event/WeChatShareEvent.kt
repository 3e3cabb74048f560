package com.dorveria.transduck.feature.wechat.share.event

/**
 * WeChat's answer to a share started by the page with [pageId]: [code] is the SDK's error code
 * (ShareCodes.WeChat.code when shared) and [message] the text to show.
 */
class WeChatShareEvent(val pageId: Int, val code: Int, val message: String)
