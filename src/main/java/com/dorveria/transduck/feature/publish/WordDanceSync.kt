/*
 * Keeps word dances in step between the local store in WordDanceRepository2 and the voice API.
 * sync starts at most one run at a time, guarded by the syncing flag, and reports each run's
 * outcome as true or false through one shared subject. For a logged-in user, a run first pushes
 * local deletions, edits and new items in parallel. It then pulls server changes, either since the
 * stored sync date or as a full list when no date is stored, and applies each remote item locally
 * as a delete or a save. Remote items carry a JSON blob plus server columns, and both are merged
 * into a JsonWordDance.
 */
package com.dorveria.transduck.feature.publish

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.api.VoiceApi
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.client.model.BatchRequest
import com.dorveria.transduck.client.model.DeleteVoiceRequest
import com.dorveria.transduck.client.model.RemoteWordDance
import com.dorveria.transduck.client.model.RequestItem
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.SerializedSubject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object WordDanceSync {

    /**
     * Set by startSync when a run begins and cleared when the run terminates, so overlapping calls
     * share one run.
     */
    private var syncing = false
    /**
     * SerializedSubject makes onNext safe to call from any io thread. PublishSubject replays
     * nothing, and it is never completed, so one subscription receives the result of every later
     * run.
     */
    private val syncSubject = SerializedSubject<Boolean, Boolean>(rx.subjects.PublishSubject.create<Boolean>())

    // Starts a sync unless one is running and returns the stream of sync results.
    fun sync(context: Context): Observable<Boolean> {
        // The run is asynchronous, so a caller that subscribes only after the result is emitted
        // misses it.
        startSync(context)
        return syncSubject
    }

    @SuppressLint("CheckResult")
    private fun startSync(context: Context) {
        // A call made during a run skips this block and only gets the subject, so it receives the
        // running sync's result.
        if (!syncing) {
            syncing = true
            val session = UserSession.getInstance()
            Observable.just(session.isLoggedIn)
                    .subscribeOn(Schedulers.io())
                    .flatMap {
                        // Remote changes are pulled only after the upload stage emits, so local
                        // edits reach the server before its changes are fetched.
                        if (it) {
                            uploadLocalChanges(context)
                                    .observeOn(Schedulers.io())
                                    .flatMap { syncRemoteChanges(context) }
                        } else {
                            // When logged out nothing is synced, but the timer emits one item
                            // after 100 ms, so subscribers still receive true.
                            Observable.timer(100, TimeUnit.MILLISECONDS)
                        }
                    }
                    .doOnTerminate { syncing = false }
                    .subscribe({
                        // The logged-in path emits one item per run. Any stream error, including a
                        // failed network call, goes to the error handler below and becomes false.
                        // doOnTerminate resets syncing in both cases.
                        syncSubject.onNext(true)
                    }, {
                        syncSubject.onNext(false)
                    })
        }
    }

    // Fetches the server changes after a publish, so the work's publish state in the local store
    // becomes the server's; emits true once they are saved.
    fun publishState(context: Context): Observable<Boolean> {
        // Unlike sync, this skips the upload stage and the syncing flag, and its result goes only
        // to this caller, not to the shared subject.
        return syncRemoteChanges(context).map { true }
    }

    private fun uploadLocalChanges(context: Context): Observable<ApiResult> {
        // zip waits for one item from each source, so the three uploads run concurrently. The
        // ApiResult values are thrown away, success flag included, so only a stream error stops
        // the chain before the remote pull.
        return Observable.zip(
                deleteLocalDeletedWords(context),
                updateLocalModifiedWords(context),
                createPendingWords(context), { _, _, _ -> ApiResult() })
                .subscribeOn(Schedulers.io())
    }

    private fun deleteLocalDeletedWords(context: Context): Observable<ApiResult> {
        return WordDanceRepository2.loadDeletedWordDanceIds(context)
                .observeOn(Schedulers.io())
                .flatMap { ids ->
                    if (ids.isNotEmpty()) {
                        deleteVoices(DeleteVoiceRequest().apply { this.ids = ids })
                    } else {
                        // With no ids there is no network call, but this successful result still
                        // gives zip its item.
                        val result = ApiResult()
                        result.success = true
                        Observable.just(result)
                    }
                }
    }

    private fun deleteVoices(request: DeleteVoiceRequest): Observable<ApiResult> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .deleteVoices(null, request)
                .subscribeOn(Schedulers.io())
    }

    private fun updateLocalModifiedWords(context: Context): Observable<ApiResult> {
        return WordDanceRepository2.loadModifiedJsonWordDances(context)
                .observeOn(Schedulers.io())
                .flatMap { wordDances ->
                    if (wordDances.isNotEmpty()) {
                        // Modified and pending items are built by the same toBatchRequest; only
                        // the endpoint differs.
                        updateVoices(toBatchRequest(wordDances))
                    } else {
                        // The same no-op success as for deletions, used when nothing was modified.
                        val result = ApiResult()
                        result.success = true
                        Observable.just(result)
                    }
                }
    }

    private fun updateVoices(request: BatchRequest): Observable<ApiResult> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .updateVoice(null, request)
                .subscribeOn(Schedulers.io())

    }

    private fun createPendingWords(context: Context): Observable<ApiResult> {
        return WordDanceRepository2.loadPendingJsonWordDances(context)
                .observeOn(Schedulers.io())
                .flatMap { wordDances ->
                    if (wordDances.isNotEmpty()) {
                        createVoices(toBatchRequest(wordDances))
                    } else {
                        // The same no-op success, used when nothing is pending creation.
                        val result = ApiResult()
                        result.success = true
                        Observable.just(result)
                    }
                }
    }

    private fun createVoices(request: BatchRequest): Observable<ApiResult> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .createVoice(null, request)
                .subscribeOn(Schedulers.io())
    }

    private fun listRemoteWords(): Observable<MutableList<RemoteWordDance>> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .listVoices(null)
                .subscribeOn(Schedulers.io())
    }

    private fun listIncrementWords(updateDate: String): Observable<MutableList<RemoteWordDance>> {
        return RetrofitClient.getInstance().createService(VoiceApi::class.java)
                .listIncrementVoices(null, updateDate)
                .subscribeOn(Schedulers.io())
    }

    /**
     * toList collects every per-item result and emits once, even when the server list is empty, so
     * callers get exactly one item after all items are applied.
     */
    private fun syncRemoteChanges(context: Context): Observable<Unit?> {
        return WordDanceRepository2.loadSyncDate(context)
                .observeOn(Schedulers.io())
                .flatMap { info ->
                    val date = formatUpdateDate(info?.updateDate, info?.updateDateMicroSeconds)
                    // A null or empty date means no sync date is stored, so the full list is
                    // fetched instead of the changes since that date.
                    if (!date.isNullOrEmpty()) {
                        listIncrementWords(date)
                    } else {
                        listRemoteWords()
                    }
                }
                .flatMap { Observable.from(it) }
                .flatMap { remoteWordDance ->
                    if (remoteWordDance.deleted == true) {
                        WordDanceRepository2.deleteWordDance(context, remoteWordDance.id)
                    } else {
                        val jsonWordDance = toJsonWordDance(remoteWordDance)
                        // The save's result is mapped to null so both branches emit the same type
                        // to flatMap.
                        WordDanceRepository2.saveJsonWordDance(context, jsonWordDance)
                                .map { null }
                    }
                }
                .toList()
                .map { null }
    }

    private fun toBatchRequest(wordDances: List<JsonWordDance>): BatchRequest {
        val request = BatchRequest()
        // Callers pass only non-empty lists; an empty list leaves items unset. Order is kept, so
        // items[i] comes from wordDances[i].
        if (wordDances.isNotEmpty()) {
            val items = ArrayList<RequestItem>()
            for (wd in wordDances) {
                items.add(toRequestItem(wd))
            }
            request.items = items
        }
        return request
    }

    private fun toRequestItem(wd: JsonWordDance): RequestItem {
        return RequestItem().apply {
            id = wd.id
            audioUrl = wd.audioUrl
            plainText = wd.plainText
            title = wd.title
            videoUrl = wd.videoUrl
            // The whole JsonWordDance is serialized here, so fields not copied above still reach
            // the server inside json, and toJsonWordDance reads them back from it.
            json = Gson().toJson(wd)
        }
    }

    private fun toJsonWordDance(remoteWordDance: RemoteWordDance): JsonWordDance {
        // Server columns are set after parsing, so they override the same fields stored inside the
        // json blob.
        return Gson().fromJson<JsonWordDance>(remoteWordDance.json, object : TypeToken<JsonWordDance>() {}.type).apply {
            accountId = remoteWordDance.accountId
            createDate = remoteWordDance.createDate
            updateDate = remoteWordDance.updateDate
            publishStatus = remoteWordDance.publishStatus
            title = remoteWordDance.title
            videoUrl = remoteWordDance.videoUrl
            // The digits are kept apart from updateDate; formatUpdateDate appends a value of this
            // name after the formatted seconds.
            updateDateMicroSeconds = parseMicroSeconds(remoteWordDance.updateDate)
        }
    }

    /**
     * Returns null when no date is stored, which sends syncRemoteChanges to the full listing.
     * Stored digits are appended unpadded, so "123" gives "2020-01-02+03:04:05.123".
     */
    private fun formatUpdateDate(updateDate: Date?, updateDateMicroSeconds: String?): String? {
        var micro = updateDateMicroSeconds
        // Missing microseconds are sent as zeros
        if (micro.isNullOrEmpty()) {
            micro = "000000"
        }
        if (updateDate != null) {
            // The '+' is a literal separator, so a date formats as "2020-01-02+03:04:05" before
            // the microseconds are appended, giving "2020-01-02+03:04:05.000000" when none are
            // stored. Locale.US keeps the digits ASCII whatever the device's language.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.US)
            try {
                return dateFormat
                        .format(updateDate) + "." + micro
            } catch (ex: ParseException) {

            }
        }
        return null

    }

    // Takes up to six digits between the '.' and the '+' of the date string; none without a '.'
    private fun parseMicroSeconds(dateStr: String?): String? {
        if (!dateStr.isNullOrEmpty() && dateStr.indexOf('.') >= 0) {
            val start = dateStr.indexOf('.') + 1
            val end = dateStr.indexOf('+', start)
            // For "2020-01-02 03:04:05.1234567+08:00" this takes "1234567", which is cut to
            // "123456" below; ".12+" gives "12".
            var micro = dateStr.substring(start, end)
            if (micro.length > 6) {
                micro = micro.substring(0, 6);
            }
            return micro
        }
        return null
    }
}
