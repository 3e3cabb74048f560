package com.dorveria.transduck.feature.main.model.event

/**
 * Posted by HomePageFragment when its "me" tab is shown ([isFromMe]) or left.
 */
class FromMeEvent(val isFromMe: Boolean)
