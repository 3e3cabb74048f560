package com.dorveria.transduck.feature.dance.model

/**
 * Both fields start null, so an empty slot has no dance and no sync status until they are set.
 */
class DanceWordSlot {

    var dance: JsonWordDance? = null
    var syncStatus: Int? = null

}
