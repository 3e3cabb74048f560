/*
 * Reads images from the Universal Image Loader disk and memory caches, encodes a bitmap to JPEG
 * bytes, computes a centered crop rectangle, and builds display-option presets. The first two
 * presets decode to RGB_565 with memory and disk caching. The cropped preset instead runs a
 * pre-processor that squares each decoded bitmap before the rounded displayer draws it. Bitmaps
 * given to compressToJpeg, and originals replaced by a square crop, are recycled, so callers must
 * not draw them afterward.
 */
package com.dorveria.transduck.feature.preview.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.MemoryCacheUtils
import com.dorveria.transduck.common.Logger
import java.io.ByteArrayOutputStream

object BitmapLoader {

    /** Loads the disk-cached image for [path]; null if it is not cached or cannot be decoded. */
    fun loadBitmap(path: String): Bitmap? {
        // The disk cache maps the source URI to a local file, and a miss returns null before any
        // decoding.
        val cachedPath = ImageLoader.getInstance().diskCache.get(path)?.path ?: return null
        try {
            return BitmapFactory.decodeFile(cachedPath)
        } catch (e: Exception) {
            // Decode failures are logged and fall through to the null return.
            Logger.log("ImageUtil", e.message)
        }
        return null
    }

    /** Returns a memory-cached bitmap loaded from [url], of any size; null if none is cached. */
    fun cachedBitmap(url: String): Bitmap? =
            MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().memoryCache).firstOrNull()

    /**
     * Encodes at JPEG quality 100 and then recycles the input, so the caller hands over ownership
     * of the bitmap.
     */
    fun compressToJpeg(targetBitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        val result = output.use {
            targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
            output.toByteArray()
        }
        if (!targetBitmap.isRecycled) {
            targetBitmap.recycle()
        }
        return result
    }

    /**
     * Returns the centered region of the bitmap with dst's aspect ratio. For example, dst 200x100
     * (ratio 2.0) with a 300x300 bitmap takes the else branch: cropHeight 150, y1 75, giving
     * Rect(0, 75, 300, 225).
     */
    fun centerCropRect(dst: Rect, bitmap: Bitmap?): Rect? {
        if (bitmap == null) {
            return null
        }
        val dstRatio = dst.width().toFloat() / dst.height()
        var x1: Int
        var y1: Int
        var x2 = bitmap.width
        var y2 = bitmap.height
        // A bitmap as wide as or wider than the target keeps full height and trims width;
        // otherwise it keeps full width and trims height.
        if (x2 / y2.toFloat() - dstRatio >= 0) {
            val cropWidth = (dstRatio * y2).toInt()
            x1 = (x2 - cropWidth) / 2
            y1 = 0
            x2 = cropWidth + x1
        } else {
            val cropHeight = (x2 / dstRatio).toInt()
            x1 = 0
            y1 = (y2 - cropHeight) / 2
            y2 = cropHeight + y1
        }
        return Rect(x1, y1, x2, y2)
    }

    /**
     * Makes the method callable as a static method from Java.
     */
    @JvmStatic
    fun defaultDisplayOptions(imgFile: Drawable? = null): DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .showImageOnLoading(imgFile)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

    /**
     * The same drawable stands in while loading, for an empty URI, and on failure.
     */
    fun roundedOptions(radius: Int, imgFile: Drawable? = null): DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(imgFile)
            .showImageOnLoading(imgFile)
            .showImageOnFail(imgFile)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(RoundedBitmapDisplayer(radius))
            .build()

    fun croppedRoundedOptions(radius: Int): DisplayImageOptions = DisplayImageOptions.Builder()
            .displayer(RoundedBitmapDisplayer(radius))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .preProcessor(SquareCropProcessor)
            .build()

    private object SquareCropProcessor : com.nostra13.universalimageloader.core.process.BitmapProcessor {
        override fun process(bitmap: Bitmap?): Bitmap? =
                if (bitmap != null) cropSquare(bitmap) else bitmap
    }

    /**
     * A portrait bitmap keeps its top square, and a landscape one keeps its centered square. For
     * example, 400x300 gives offset 50 and keeps x 50..350.
     */
    private fun cropSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) {
            return bitmap
        }
        return when {
            height > width -> cropTopLeftSquare(bitmap, width)
            width > height -> cropCenterSquare(bitmap, width, height)
            else -> bitmap
        }
    }

    /**
     * The original is recycled only when createBitmap returned a new instance. On an exception,
     * the uncropped original is returned.
     */
    private fun cropTopLeftSquare(bitmap: Bitmap, size: Int): Bitmap = try {
        Bitmap.createBitmap(bitmap, 0, 0, size, size).also {
            if (it != bitmap) bitmap.recycle()
        }
    } catch (e: Exception) {
        bitmap
    }

    private fun cropCenterSquare(bitmap: Bitmap, width: Int, height: Int): Bitmap = try {
        val offset = (width - height) / 2
        Bitmap.createBitmap(bitmap, offset, 0, height, height).also {
            if (it != bitmap) bitmap.recycle()
        }
    } catch (e: Exception) {
        bitmap
    }
}
