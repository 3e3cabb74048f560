package com.dorveria.transduck.feature.cache

import java.io.File
import java.io.IOException

object FileUtils {

    /**
     * Makes the parent folders, and the file itself when create is true; false if that fails.
     */
    @JvmStatic
    fun ensureFile(path: String, create: Boolean): Boolean {
        val file = File(path)
        val parent = file.parentFile
        // Fails only when a missing parent cannot be made; an existing parent is left as is.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false
        }
        return try {
            // With create false only the parent is ensured; an existing file counts as success
            // either way.
            !create || file.exists() || file.createNewFile()
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copies from to to and returns the path written, or null when the copy failed.
     */
    @JvmStatic
    fun copyFile(from: String, to: String): String? {
        return try {
            // copyTo overwrites the target; a missing source throws an IOException, which gives
            // null.
            if (!ensureFile(to, false)) null else File(from).copyTo(File(to), true).absolutePath
        } catch (e: IOException) {
            null
        }
    }
}
