package com.dorveria.transduck.feature.db

/**
 * Sync state of a stored record: local-only, web-only, modified locally, or deleted locally and
 * not yet synced.
 */
enum class SyncStatus {
    /// 只存在于本地
    LOCAL,
    /// 只存在于网络
    WEB,
    /// 本地有改动未同步
    MODIFIED,
    /// 本地被删除了，未同步
    DELETED_WITHOUT_SYNC
}
