package com.dorveria.transduck.feature.videostore.helper

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.feature.videostore.model.SimpleVideo
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.util.HashMap

object VideoLoader {

    /**
     * Each subscription repeats the query; offset 50 with the default limit asks for the second
     * page of 50, newest-added first.
     */
    fun loadVideos(
        ctx: Context,
        offset: Int,
        limit: Int = 50
    ): Observable<List<SimpleVideo>> = Observable.just(VideoLoadParams(ctx, offset, limit))
        .map(VideoLoadMapper)
        .subscribeOn(Schedulers.io())

    private fun queryVideos(
        context: Context,
        offset: Int,
        limit: Int
    ): MutableList<SimpleVideo>? = queryVideoCursor(context, offset, limit)?.use { parseVideoCursor(it) }

    /**
     * Only video/mp4 rows whose DURATION lies between 5000 and 600000 milliseconds inclusive, that
     * is five seconds to ten minutes, are returned.
     */
    private fun queryVideoCursor(context: Context, offset: Int, limit: Int): Cursor? =
        context.contentResolver?.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION
            ),
            MediaStore.Video.Media.MIME_TYPE + "=? and " +
                MediaStore.Video.Media.DURATION + ">=" + 5000 + " and " +
                MediaStore.Video.Media.DURATION + "<=" + 600000,
            arrayOf("video/mp4"),
            // sortOrder
            MediaStore.Video.Media.DATE_ADDED + " DESC LIMIT $limit OFFSET $offset"
        )

    private fun parseVideoCursor(cursor: Cursor): MutableList<SimpleVideo>? {
        val result: MutableList<SimpleVideo> = mutableListOf()
        if (cursor.moveToFirst()) {
            do {
                val id: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                val data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                val duration: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                result.add(SimpleVideo(id, videoUri = data, durationMS = duration))
            } while (cursor.moveToNext())
        }
        return result
    }

    /**
     * Thumbnails are resolved in two passes so the MediaStore lookup covers as many videos as it
     * can before any frame is decoded.
     */
    private fun attachThumbnails(context: Context, videos: MutableList<SimpleVideo>) {
        if (videos.isEmpty()) return
        // 先从 MediaStore 查播放器缓存的缩略图
        val ids: MutableList<String> = mutableListOf()
        videos.forEach { ids.add(it.videoId) }
        queryThumbnails(context, ids)?.use { applyThumbnailPaths(it, videos) }
        // 再判断本地是否存在缩略图
        val list = withoutThumbnail(videos)
        if (list.isNotEmpty()) fillMissingThumbnails(context, list)
    }

    private fun queryThumbnails(context: Context, ids: MutableList<String>): Cursor? {
        val uri: Uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI
        return context.contentResolver?.query(
            uri,
            arrayOf(MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA),
            MediaStore.Video.Thumbnails.VIDEO_ID + " " + buildInClause(ids),
            null,
            MediaStore.Video.Thumbnails.VIDEO_ID + " ASC"
        )
    }

    /**
     * IDs 7 and 9 give in ('7','9'); the trailing comma is overwritten with the closing
     * parenthesis, which is why an empty list must return null before the builder runs.
     */
    private fun buildInClause(ids: MutableList<String>?): String? {
        if (ids == null || ids.isEmpty()) return null
        StringBuilder().run {
            append("in (")
            ids.forEach {
                append("'")
                append(it)
                append("'")
                append(',')
            }
            setCharAt(length - 1, ')')
            return toString()
        }
    }

    /**
     * Rows whose VIDEO_ID matches no loaded video are skipped; if several rows share an ID, the
     * last one read with a non-empty path wins.
     */
    private fun applyThumbnailPaths(cursor: Cursor?, videos: MutableList<SimpleVideo>?) {
        if (cursor == null) return
        if (cursor.moveToFirst()) {
            // The map is built only once the cursor has rows, so each row becomes a lookup instead
            // of a scan of the list.
            val videoMap: HashMap<String, SimpleVideo> = indexById(videos)
            do {
                val videoId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID))
                videoMap[videoId]?.let {
                    val thumbnailPath: String? = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)
                    )
                    if (thumbnailPath != null && thumbnailPath.isNotEmpty()) {
                        it.thumbnailUri = toFileUri(thumbnailPath)
                    }
                }
            } while (cursor.moveToNext())
        }
    }

    private fun indexById(videos: MutableList<SimpleVideo>?): HashMap<String, SimpleVideo> {
        val result: HashMap<String, SimpleVideo> = hashMapOf()
        videos?.takeIf { it.isNotEmpty() }?.let {
            it.forEach { video ->
                result[video.videoId] = video
            }
        }
        return result
    }

    private fun toFileUri(path: String?): String? = if (path != null && path.isNotEmpty()) "file://$path" else null

    private fun withoutThumbnail(videos: MutableList<SimpleVideo>?): MutableList<SimpleVideo> {
        val collector: MutableList<SimpleVideo> = mutableListOf()
        videos?.takeIf { it.isNotEmpty() }?.let { videoList ->
            videoList.forEach {
                if (it.thumbnailUri.isNullOrEmpty()) {
                    collector.add(it)
                }
            }
        }
        return collector
    }

    /**
     * Every video passed here gets thumbnailUri assigned, set to null when neither a cached file
     * nor a new one is found.
     */
    private fun fillMissingThumbnails(context: Context, videos: MutableList<SimpleVideo>) {
        videos.forEach {
            var thumbnailPath: String? = findThumbnailFile(context, it.videoId)
            if (thumbnailPath.isNullOrEmpty()) {
                thumbnailPath = createThumbnail(context, it.videoId, it.videoUri)
            }
            it.thumbnailUri = toFileUri(thumbnailPath)
        }
    }

    /**
     * Looks for exactly videoId.jpg in the thumbnail directory and returns null when that
     * directory is unavailable, does not exist or has no match.
     */
    private fun findThumbnailFile(context: Context, videoId: String): String? {
        var result: String? = null
        getThumbnailDir(context)?.let { thumbnailDir ->
            if (thumbnailDir.exists()) {
                val fileArray = thumbnailDir.listFiles(ThumbnailNameFilter(videoId))
                if (fileArray.isNotEmpty()) result = fileArray[0].absolutePath
            }
        }
        return result
    }

    /**
     * Returns null when the data source cannot be set, no frame is produced, the external
     * directory is unavailable or the file cannot be written; the retriever is released on both
     * the failure and success paths before any file work.
     */
    private fun createThumbnail(context: Context, videoId: String, videoUri: String?): String? {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(videoUri)
        } catch (exception: Exception) {
            mmr.release()
            return null
        }
        val bitmap = mmr.getFrameAtTime(0)
        mmr.release()
        var result: String? = null
        getThumbnailDir(context)?.let {
            // Creates the directory before the first write, so the first thumbnail saved can land
            // in it.
            if (!it.exists()) it.mkdirs()
            val thumbnail = File(it.absolutePath + File.separator + videoId + ".jpg")
            // no frame could be extracted: leave this video without a thumbnail
            val saveResult: File? = bitmap?.saveTo(thumbnail)
            if (saveResult != null) result = saveResult.absolutePath
        }
        return result
    }

    /**
     * An existing file is deleted first and a failed delete abandons the save with null; the
     * bitmap is written as JPEG at quality 90, and an IOException is logged and also gives null.
     */
    private fun Bitmap.saveTo(target: File): File? {
        if (target.exists()) {
            if (!target.delete()) return null
        }
        try {
            val output = FileOutputStream(target)
            this.compress(Bitmap.CompressFormat.JPEG, 90, output)
            with(output) {
                flush()
                close()
            }
        } catch (exception: IOException) {
            Logger.error("Exception", exception.message)
            return null
        }
        return target
    }

    private fun getThumbnailDir(context: Context): File? =
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * Matches only the exact name createThumbnail writes, so ID 12 matches 12.jpg but not 112.jpg.
     */
    private class ThumbnailNameFilter(val videoId: String) : FilenameFilter {
        override fun accept(dir: File?, filename: String?): Boolean {
            return (videoId + ".jpg" == filename)
        }
    }

    private object VideoLoadMapper : Func1<VideoLoadParams, List<SimpleVideo>> {
        override fun call(source: VideoLoadParams): List<SimpleVideo> {
            val videos = queryVideos(
                context = source.context,
                offset = source.offset,
                limit = source.limit
            )
            // A null or empty page becomes an empty list and skips all thumbnail work.
            return if (videos.isNullOrEmpty()) {
                mutableListOf()
            } else {
                attachThumbnails(source.context, videos)
                videos
            }
        }
    }

    private class VideoLoadParams(
        val context: Context,
        val offset: Int,
        val limit: Int
    )

}
