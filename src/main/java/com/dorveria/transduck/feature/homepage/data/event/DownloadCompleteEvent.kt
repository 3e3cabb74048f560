package com.dorveria.transduck.feature.homepage.data.event

/**
 * Posted by ShareDialogFragment when a download ends; [pageId] is the dialog's event filter, and
 * [path] is the saved file when [isSuccess].
 */
class DownloadCompleteEvent(val pageId: Int?, val isSuccess: Boolean, val path: String? = null)
