package com.dorveria.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Stand-in for the device's media store (the "media" content provider), used only by runs and
 * tests: Robolectric has none, so MediaStore queries find nothing. This one keeps the audio and
 * video files and pictures it is told of ([addAudio], [addVideo], [addImage]) in an SQLite table per
 * kind, with MediaStore's column names, and answers queries on MediaStore.Audio.Media,
 * MediaStore.Video.Media, MediaStore.Video.Thumbnails and MediaStore.Images.Media (external) as the
 * device's does, selection and sort order included.
 * Call [install] in each test (Robolectric clears content providers between tests).
 */
class MediaStoreStandIn : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor? =
        database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * This always gives null, whereas the device's media store answers a MIME type for its URIs.
     */
    override fun getType(uri: Uri): String? = null

    // The app never inserts, deletes or updates through a ContentResolver.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Unlike the device's media store, nothing is deleted or updated here; both calls report zero
     * rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun table(uri: Uri): String = when (uri.pathSegments.getOrNull(1)) {
        "audio" -> "audio"
        "images" -> "images"
        "video" -> if (uri.pathSegments.getOrNull(2) == "thumbnails") "thumbnails" else "video"
        else -> throw IllegalArgumentException("no such table: $uri")
    }

    companion object {
        private lateinit var database: SQLiteDatabase

        fun install() {
            database = SQLiteDatabase.create(null)
            database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, duration INTEGER, date_added INTEGER, date_modified INTEGER)")
            database.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, duration INTEGER, date_added INTEGER, date_modified INTEGER)")
            database.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)")
            database.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, duration INTEGER, date_added INTEGER, date_modified INTEGER)")
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }

        /** The media scanner has found the audio file at path, durationMs long. */
        fun addAudio(path: String, mimeType: String, durationMs: Int) = add("audio", path, mimeType, durationMs)

        /** The media scanner has found the video file at path, durationMs long. */
        fun addVideo(path: String, mimeType: String, durationMs: Int) = add("video", path, mimeType, durationMs)

        /** The media scanner has found the picture at path. */
        fun addImage(path: String, mimeType: String) = add("images", path, mimeType, 0)

        private fun add(table: String, path: String, mimeType: String, durationMs: Int) {
            val file = File(path)
            database.insert(table, null, ContentValues().apply {
                put("_data", path)
                put("_display_name", file.name)
                put("mime_type", mimeType)
                put("duration", durationMs)
                put("date_added", file.lastModified() / 1000)
                put("date_modified", file.lastModified() / 1000)
            })
        }
    }
}
