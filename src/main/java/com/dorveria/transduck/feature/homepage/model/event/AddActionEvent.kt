package com.dorveria.transduck.feature.homepage.model.event

/**
 * Asks the home page to open the recorder, as its add tab does.
 */
class AddActionEvent
