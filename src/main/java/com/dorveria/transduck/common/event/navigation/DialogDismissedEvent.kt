package com.dorveria.transduck.common.event.navigation

/**
 * Posted on the bus when an AutoDismissDialogFragment is dismissed; it carries nothing.
 */
class DialogDismissedEvent
