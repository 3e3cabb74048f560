package com.dorveria.transduck.common

/**
 * A screen that may consume the back key itself; true means it did.
 */
interface BackPressHandler {
    /**
     * Return false to let the host go on with its own back handling.
     */
    fun onBackPressed(): Boolean
}
