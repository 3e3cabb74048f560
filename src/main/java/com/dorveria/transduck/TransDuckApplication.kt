/*
 * Sets up process-wide services when the application starts. In onCreate, the toast helper, word
 * cache, preferences, file storage, analytics, network layer, WeixinLoginHelper registration,
 * image loader and saved-state manager each receive the application context. initImageLoader
 * builds a Universal Image Loader configuration with a memory cache and a disk cache, then
 * installs it on the singleton.
 */
package com.dorveria.transduck

import android.app.Application
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.dorveria.third.sensorsanalytics.SensorsTracker
import com.dorveria.transduck.common.ImageDiskCache
import com.dorveria.transduck.common.constants.AppConstants
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.media.SavedStateManager
import com.dorveria.transduck.common.view.listener.ToastHelper
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.network.config.ApiManager
import com.dorveria.transduck.feature.wechat.login.WeixinLoginHelper
import com.dorveria.transduck.feature.wordDance.WordDanceRepository

class TransDuckApplication : Application() {

    /**
     * Runs once per process before any activity is created, so every helper set up here is ready
     * before MainActivity's onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        ToastHelper.init(applicationContext)

        WordDanceRepository.initCache(applicationContext)
        PrefsHelper.init(applicationContext)
        FileStorage.setContext(applicationContext)
        SensorsTracker.getInstance().init(applicationContext, "https://analytics.example/sa?project=duck_project",
                AppConstants.accessToken, false)
        ApiManager.getInstance().init(applicationContext)
        WeixinLoginHelper.getInstance().register(applicationContext)
        initImageLoader()
        SavedStateManager.getInstance().init(applicationContext)
    }

    private fun initImageLoader() {
        // memory cache sized to an eighth of the max heap
        val builder = ImageLoaderConfiguration.Builder(applicationContext)
                .threadPoolSize(5)
                .memoryCache(LruMemoryCache((Runtime.getRuntime().maxMemory() / 8).toInt()))
                .diskCache(ImageDiskCache(applicationContext))
        // The ImageLoader singleton must be initialised before any display or load call. Five
        // loader threads share the LRU cache; for example, a 256 MB max heap gives a memory limit
        // of 33554432 bytes (32 MB).
        ImageLoader.getInstance().init(builder.build())
    }
}
