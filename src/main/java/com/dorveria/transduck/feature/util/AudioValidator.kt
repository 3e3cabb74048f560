package com.dorveria.transduck.feature.util

import com.dorveria.transduck.feature.account.session.UserSession
import java.io.File

/**
 * File validation utilities
 */
object AudioValidator {

    /**
     * Get file length for a given file path
     */
    @JvmStatic
    fun getFileLength(filePath: String?): Long? {
        // Returns null for a null or empty path, a missing file, or a directory.
        if (!filePath.isNullOrEmpty()) {
            val file = File(filePath)
            return if (file.exists() && file.isFile) file.length() else null
        }
        return null
    }

    /**
     * Check if the file size matches the expected length
     */
    @JvmStatic
    fun isFileSizeMatch(filePath: String?, expectedLength: Long?): Boolean? {
        // Null means the file could not be checked. False means it exists with another length,
        // which includes a null expectedLength.
        if (filePath != null && filePath.isNotEmpty()) {
            val file = File(filePath)
            return if (file.exists() && file.isFile) {
                file.length() == expectedLength
            } else null
        }
        return null
    }

    /**
     * Get account ID from current user session
     */
    @JvmStatic
    fun getAccountId(): String? {
        // Null when logged out or when the session has no user.
        return if (UserSession.getInstance().isLoggedIn) {
            UserSession.getInstance().user?.id
        } else null
    }
}
