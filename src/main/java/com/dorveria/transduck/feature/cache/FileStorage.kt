/*
 * Keeps the application context, which setContext must store before any path method runs, and
 * joins a chosen root, a folder and a name into an absolute path string. The external roots fall
 * back to internal storage when Android returns null for them.
 */
package com.dorveria.transduck.feature.cache

import android.content.Context
import com.dorveria.transduck.feature.util.FormatUtils
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds file paths under the app's cache, its external files and the public folders:
 * <root>/<dir>/<filename>.<ext>. Nothing is created here; FileUtils.ensureFile does that.
 */
object FileStorage {

    /**
     * A path method called before setContext throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun setContext(context: Context) {
        // Only the application context is kept, so no activity is held by this object.
        this.context = context.applicationContext
    }

    /**
     * Locale.US keeps the digits ASCII on any device; milliseconds make two names made in the same
     * second differ.
     */
    fun currentTimestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    fun randomId(): String = FormatUtils.generateUuid()

    fun externalCachePath(dir: String, filename: String, ext: String): String =
            path(context.externalCacheDir ?: context.cacheDir, dir, filename, ext)

    fun externalFilePath(dir: String, filename: String, ext: String): String =
            path(context.getExternalFilesDir(null) ?: context.filesDir, dir, filename, ext)

    fun cacheFilePath(dir: String, filename: String, ext: String): String =
            path(context.cacheDir, dir, filename, ext)

    fun publicStoragePath(type: String, dir: String, filename: String, ext: String): String =
            path(Environment.getExternalStoragePublicDirectory(type), dir, filename, ext)

    private fun path(root: File, dir: String, filename: String, ext: String): String =
            File(File(root, dir), "$filename.$ext").absolutePath
}
