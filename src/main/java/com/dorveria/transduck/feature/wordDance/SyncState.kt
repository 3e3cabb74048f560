package com.dorveria.transduck.feature.wordDance

/**
 * This enum tracks each entry's local state relative to the web server.
 */
internal enum class SyncState {
    LOCAL, // data is in local
    WEB,
    MODIFIED,
    DELETED_WITHOUT_SYNC, //data is deleted, but not synced with webserver
}
