package com.dorveria.transduck.feature.homepage.model.event

/**
 * Asks the world page to switch between the video feed and its list, as its switch button does.
 */
class ListSwitchEvent
