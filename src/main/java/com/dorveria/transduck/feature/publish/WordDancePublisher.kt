/*
 * Publishes a video word dance by chaining RxJava Observables with flatMap. A slot from
 * WordDanceRepository2 has its dance sent as a one-item batch, created or updated according to its
 * sync status; then the dance is published by id, and WordDanceSync.publishState yields the
 * Boolean result. Network calls subscribe on the IO scheduler, and each step starts only after the
 * previous one emits.
 */
package com.dorveria.transduck.feature.publish

import android.content.Context
import com.google.gson.Gson
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.api.VoiceApi
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.client.model.BatchRequest
import com.dorveria.transduck.client.model.RequestItem
import com.dorveria.transduck.feature.dance.model.DanceWordSlot
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.wordDance.SyncState
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import rx.Observable
import rx.schedulers.Schedulers

object WordDancePublisher {
    /**
     * The results of sendSlot and sendById are ignored, and their emission only triggers the next
     * step. An error at any step ends the chain with onError and skips the later calls.
     */
    fun publish(context: Context, id: String, title:String, videoUrl:String): Observable<Boolean>{
        val slot = WordDanceRepository2.createVideoWordDance(context, id, title, videoUrl)
        return slot
                .flatMap { sendSlot(it) }
                .flatMap { sendById(id) }
                .flatMap { WordDanceSync.publishState(context) }
    }

    //创建视频版本配音秀Apis视频
    private fun sendSlot(c: DanceWordSlot): Observable<ApiResult>{
        val vlist: ArrayList<JsonWordDance> = ArrayList()
        // The slot's dance must be non-null here. A null throws NullPointerException inside
        // flatMap, and the chain delivers it as an error.
        vlist.add(c.dance!!)
        val request = buildBatch(vlist)
        // A slot whose sync status is the SyncState.LOCAL ordinal has never reached the server, so
        // it is created; any other status updates the existing record.
        return when (c.syncStatus) {
            SyncState.LOCAL.ordinal -> sendLocalBatch(request)
            else -> sendBatch(request)
        }
    }

    private fun sendById(id: String): Observable<ApiResult> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .publishVoice(null, id)
                .subscribeOn(Schedulers.io())
    }

    private fun sendBatch(batch: BatchRequest): Observable<ApiResult> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .updateVoice(null, batch)
                .subscribeOn(Schedulers.io())
    }

    private fun sendLocalBatch(batch: BatchRequest): Observable<ApiResult> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .createVoice(null, batch)
                .subscribeOn(Schedulers.io())
    }

    private fun buildBatch(list: List<JsonWordDance>): BatchRequest {
        val batchRequest = BatchRequest()
        // An empty list leaves items at BatchRequest's default, but sendSlot, the only caller,
        // always passes exactly one dance.
        if (list.isNotEmpty()) {
            //将要新增的作品
            val items: MutableList<RequestItem> = ArrayList()
            for (j in list) {
                items.add(buildItem(j))
            }
            //设置要新增的作品
            batchRequest.items = items
        }
        return batchRequest
    }

    private fun buildItem(j: JsonWordDance): RequestItem {
        val requestItem = RequestItem()
        requestItem.id = j.id
        requestItem.audioUrl = j.audioUrl
        requestItem.plainText = j.plainText
        requestItem.title = j.title
        requestItem.videoUrl = j.videoUrl
        // The whole dance is also serialized to JSON next to the copied top-level fields, so the
        // server receives both forms; a new Gson is built for each item.
        requestItem.danceJson = Gson().toJson(j)
        return requestItem
    }
}
