/*
 * Loads one page of device audio from MediaStore on the IO scheduler as SimpleAudio items carrying
 * a padded duration and, where the file exists, its last-modified date. loadAudio wraps its
 * arguments in AudioLoadParams and maps them through AudioLoadMapper, which queries, parses each
 * row and then fills dates from disk. Nothing runs until the observable is subscribed, and each
 * subscription repeats the query.
 */
package com.dorveria.transduck.feature.videostore.helper

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.dorveria.transduck.feature.videostore.model.SimpleAudio
import com.dorveria.transduck.feature.videostore.util.TimeFormatter
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.util.Date

object AudioLoader {

    /**
     * Paging rides on the SQL sort order, so offset 40 with the default limit returns rows 41 to
     * 80, newest-modified first; the caller advances offset itself.
     */
    fun loadAudio(
        ctx: Context,
        offset: Int,
        limit: Int = 40
    ): Observable<List<SimpleAudio>> = Observable.just(AudioLoadParams(ctx, offset, limit))
        .map(AudioLoadMapper)
        .subscribeOn(Schedulers.io())

    /**
     * Returns null when there is no content resolver or the query gives no cursor; the mapper
     * turns that into an empty list. The cursor is closed once parsed, whether or not it held rows.
     */
    private fun queryAudio(
        context: Context,
        offset: Int,
        limit: Int
    ): MutableList<SimpleAudio>? = queryAudioCursor(context, offset, limit)?.use { parseAudioCursor(it) }

    /**
     * DURATION is in milliseconds, so the selection drops every track shorter than two seconds.
     */
    private fun queryAudioCursor(context: Context, offset: Int, limit: Int): Cursor? =
        context.contentResolver?.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
            ),
            MediaStore.Audio.Media.DURATION + ">=" + 2000,
            null,
            MediaStore.Video.Media.DATE_MODIFIED + " DESC LIMIT $limit OFFSET $offset"
        )

    /**
     * Column indexes are looked up for each row; a cursor with no rows gives an empty list, not
     * null.
     */
    private fun parseAudioCursor(cursor: Cursor): MutableList<SimpleAudio>? {
        val result: MutableList<SimpleAudio> = mutableListOf()
        if (cursor.moveToFirst()) {
            do {
                val id: String = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                val data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                val name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                val duration: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                val formattedDuration: String? = TimeFormatter.formatDurationPadded(duration)
                result.add(SimpleAudio(id, data, name, formattedDuration = formattedDuration))
            } while (cursor.moveToNext())
        }
        return result
    }

    /**
     * Runs after parsing because the date comes from the file's lastModified on disk, not the
     * cursor; entries whose path no longer exists keep their formattedDate unchanged.
     */
    private fun fillModifiedDates(audios: List<SimpleAudio>?): Unit? = audios?.takeIf {
        it.isNotEmpty()
    }?.forEach {
        with(File(it.audioPath)) {
            if (exists()) {
                it.formattedDate = TimeFormatter.formatDate(Date(lastModified()))
            }
        }
    }

    private object AudioLoadMapper : Func1<AudioLoadParams, List<SimpleAudio>> {

        override fun call(source: AudioLoadParams): List<SimpleAudio> {
            val audios = queryAudio(
                context = source.context,
                offset = source.offset,
                limit = source.limit
            )
            // A null from the query and an empty page both become a fresh empty list, so
            // subscribers never receive null.
            return if (audios.isNullOrEmpty()) {
                mutableListOf()
            } else {
                fillModifiedDates(audios)
                audios
            }
        }
    }

    private class AudioLoadParams(
        val context: Context,
        val offset: Int,
        val limit: Int
    )

}
