package com.dorveria.transduck.common

import android.content.Context
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import java.io.File

/**
 * Universal Image Loader's disk cache in the app's cache folder.
 */
class ImageDiskCache(context: Context) : UnlimitedDiskCache(File(context.cacheDir, "images").apply { mkdirs() })
