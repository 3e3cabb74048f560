package com.dorveria.transduck

import android.app.Application
import com.a.a.a.b.a.b
import com.a.a.b.d_2
import com.a.a.b.e_2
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

/**
 * Each helper below receives the application context rather than an activity, so none of them
 * keeps a screen alive after it is destroyed.
 */
class TransDuckApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ToastHelper.init(applicationContext)

        WordDanceRepository.clearCache(applicationContext)
        PrefsHelper.init(applicationContext)
        FileStorage.setContext(applicationContext)
        SensorsTracker.getInstance().init2(applicationContext, "https://analytics.example/sa?project=duck_project",
                AppConstants.accessToken, false)
        ApiManager.getInstance().init(applicationContext)
        WeixinLoginHelper.getInstance().register(applicationContext)
        initImageLoader()
        SavedStateManager.getInstance().init(applicationContext)
    }

    /**
     * With a 256 MB max heap the memory cache gets 32 MB; the Long only overflows Int above a 16
     * GB heap.
     */
    private fun initImageLoader() {
        // memory cache sized to an eighth of the max heap
        val builder = e_2.a_2(applicationContext)
                .a(5)
                .a(b((Runtime.getRuntime().maxMemory() / 8).toInt()))
                .a(ImageDiskCache(applicationContext))
        // The configuration takes effect only here, after thread count, memory cache and disk
        // cache are all set.
        d_2.a().a(builder.a())
    }
}
