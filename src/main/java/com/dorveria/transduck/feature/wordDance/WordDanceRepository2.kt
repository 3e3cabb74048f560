/*
 * Wraps each WordDanceRepository call in an RxJava 1 Observable so that the blocking work runs on
 * the io scheduler only when something subscribes. Each method builds a one-item stream with
 * Observable.just. That item is either the Context or a small private holder carrying all of the
 * call's arguments, because a Func1 takes a single input; map then unpacks it and calls the
 * repository. Nothing reaches the repository before subscription, and every new subscription
 * repeats the call. An exception ends the stream with onError, and results arrive on the io thread
 * unless the caller adds observeOn.
 */
package com.dorveria.transduck.feature.wordDance

import android.content.Context
import com.dorveria.transduck.feature.dance.model.DanceWordSlot
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.LatestUpdateDateInfo
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance
import com.dorveria.transduck.feature.dance.model.WordDance
import rx.Observable
import rx.functions.Func1

internal object WordDanceRepository2 {
    fun loadDeletedWordDanceIds(context: Context): Observable<List<String>> {
        // Observable.just captures the context now, but the repository call only happens in map,
        // after the subscribeOn(...) operator has been applied.
        return Observable.just(context)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1 <Context, List<String>> {
                override fun call(t: Context): List<String> {
                    return WordDanceRepository.listDeletedIds(t)
                }
            })
    }

    fun createPrivateWordDance(context: Context, wordDance: SaveWordDance): Observable<WordDance> {
        return Observable.just(WordDanceRef(context, wordDance))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1 <WordDanceRef, WordDance> {
                override fun call(t: WordDanceRef): WordDance {
                    // An exception thrown here reaches the subscriber as onError instead of being
                    // thrown to the caller of createPrivateWordDance.
                    return WordDanceRepository.createPrivate(t.context, t.wordDance)
                }
            })
    }

    /**
     * offset and limit reach listPrivate unchanged, with no range check here, so the paging rules
     * are those of the repository.
     */
    fun loadPrivateWordDances(context: Context, offset: Int, limit: Int): Observable<List<SimpleWordDance>> {
        return Observable.just(WordDancePage(context, offset, limit))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1 <WordDancePage, List<SimpleWordDance>> {
                override fun call(t: WordDancePage): List<SimpleWordDance> {
                    return WordDanceRepository.listPrivate(t.context, t.offset, t.limit)
                }
            })
    }

    /**
     * Emits the SimpleWordDance that update returns, so the subscriber gets the repository's view
     * of the record rather than the UpdateWordDance it sent.
     */
    fun updateWordDance(context: Context, wordDance: UpdateWordDance): Observable<SimpleWordDance> {
        return Observable.just(WordDanceUpdate(context, wordDance))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1 <WordDanceUpdate, SimpleWordDance> {
                override fun call(t: WordDanceUpdate): SimpleWordDance {
                    return WordDanceRepository.update(t.context, t.wordDance)
                }
            })
    }

    /**
     * The id, title and videoUrl are passed through as given, and the emitted DanceWordSlot is
     * whatever addVideo returns.
     */
    fun createVideoWordDance(context: Context, id: String, title: String, videoUrl: String): Observable<DanceWordSlot> {
        return Observable.just(VideoWordDance(context, id, title, videoUrl))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<VideoWordDance, DanceWordSlot> {
                override fun call(t: VideoWordDance): DanceWordSlot {
                    return WordDanceRepository.addVideo(t.context, t.id, t.title, t.videoUrl)
                }
            })
    }


    /**
     * The element type is nullable because getLatestUpdateDate may return null. RxJava 1 allows a
     * null item, so subscribers must check the emitted value for null instead of expecting an
     * empty stream.
     */
    fun loadSyncDate(context: Context): Observable<LatestUpdateDateInfo?> {
        return Observable.just<Context>(context)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object:Func1<Context,LatestUpdateDateInfo?>{
                override fun call(t: Context): LatestUpdateDateInfo? {
                   return WordDanceRepository.getLatestUpdateDate(t)
                }

            })
    }

    /**
     * Same paging pattern as loadPrivateWordDances, but reads through listAll and uses its own
     * holder, WordDanceRange.
     */
    fun loadWordDances(context: Context, offset: Int, limit: Int): Observable<List<SimpleWordDance>> {
        return Observable.just(WordDanceRange(context, offset, limit))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<WordDanceRange, List<SimpleWordDance>>{

                override fun call(t: WordDanceRange): List<SimpleWordDance> {
                    return WordDanceRepository.listAll(t.context, t.offset, t.limit)
                }

            })
    }

    /**
     * Reads through listPublished. WordDanceList carries the same three values as the other page
     * holders.
     */
    fun loadPublishedWordDances(context: Context, offset: Int, limit: Int): Observable<List<SimpleWordDance>> {
        return Observable.just(WordDanceList(context, offset, limit))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<WordDanceList, List<SimpleWordDance>>{
                override fun call(t:WordDanceList): List<SimpleWordDance> {
                    return WordDanceRepository.listPublished(t.context, t.offset, t.limit)
                }

            })
    }

    fun deleteWordDance(context: Context, id: String): Observable<Unit> {
        return Observable.just(DeleteWordDance(context, id))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<DeleteWordDance, Unit>{
                // Declared without a return type, so call returns Unit. The stream emits a single
                // Unit when deleteById returns, or onError if it throws.
                override fun call(t: DeleteWordDance) {
                    return WordDanceRepository.deleteById(t.context, t.id)
                }
            })
    }

    /**
     * Routes to markDeleted instead of deleteById. Like deleteWordDance, it emits one Unit when
     * the repository call returns.
     */
    fun markWordDanceDeleted(context: Context, id: String): Observable<Unit> {
        return Observable.just(MarkDeleted(context, id))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<MarkDeleted, Unit>{
                override fun call(t: MarkDeleted) {
                    return WordDanceRepository.markDeleted(t.context, t.id)
                }
            })
    }

    fun moveLocalWordDancesToAccount(context: Context): Observable<Unit> {
        return Observable.just(context)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<Context, Unit >{
                // Reads the enclosing method's context rather than t. Both are the same object
                // emitted by Observable.just, so the repository gets the same Context either way.
                override fun call(t: Context) {
                   return WordDanceRepository.moveLocalWordDancesToAccount(context)
                }
            })
    }

    fun attachAudio(context: Context,wordDanceId: String,audioPath: String): Observable<Unit> {
        return Observable.just(AudioAttach(context, wordDanceId, audioPath))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<AudioAttach, Unit>{
                // The repository result is not returned and the block's value is Unit, so only a
                // single Unit, completion or an error reaches the subscriber.
                override fun call(t: AudioAttach) {
                   WordDanceRepository.attachAudio(t.context, t.wordDanceId, t.audioPath)
                }

            })
    }

    fun loadWordDance(context: Context, id: String): Observable<WordDance> {
        return Observable.just(WordDanceId(context, id))
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object: Func1<WordDanceId, WordDance>{
                override fun call(t: WordDanceId): WordDance {
                   // The !! turns a null from findById, such as for an unknown id, into a
                   // NullPointerException, which map delivers as onError rather than emitting
                   // null.
                   return WordDanceRepository.findById(t.context, t.id)!!
                }

            })
    }

    /**
     * Emits the list from listLocalJsonWordDances. loadModifiedJsonWordDances below has the same
     * shape but reads through listModifiedJsonWordDances.
     */
    fun loadPendingJsonWordDances(context: Context): Observable<List<JsonWordDance>> {
        return Observable.just(context)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(
                object : Func1<Context, List<JsonWordDance>> {
                    override fun call(t: Context): List<JsonWordDance> {
                        return WordDanceRepository.listLocalJsonWordDances(t)
                    }
                }
            )
    }
    fun loadModifiedJsonWordDances(context: Context): Observable<List<JsonWordDance>> {
        return Observable.just(context)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(
                object : Func1 <Context, List<JsonWordDance>> {
                    override fun call(t: Context): List<JsonWordDance> {
                        return WordDanceRepository.listModifiedJsonWordDances(t)
                    }
                }
            )
    }
    fun saveJsonWordDance(context: Context, jsonWordDance: JsonWordDance): Observable<SimpleWordDance> {
        return Observable.just(context)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(object:Func1<Context,SimpleWordDance>{
                // t is declared nullable and is not read. The Context and JsonWordDance come from
                // the enclosing method's parameters, yet the createFromJson call still waits until
                // subscription.
                override fun call(t: Context?): SimpleWordDance {
                    return WordDanceRepository.createFromJson(context,jsonWordDance)
                }

            })
    }
    /**
     * These private holders let a single-argument Func1 carry several values. Each one is created
     * when its method is called and is read only inside the matching map.
     */
    private class WordDancePage(val context: Context, val offset: Int, val limit: Int)
    private class WordDanceList(val context: Context, val offset: Int, val limit: Int)
    private class WordDanceRange(val context: Context, val offset: Int, val limit: Int)
    private class WordDanceId(val context: Context, val id: String)
    private class WordDanceUpdate(val context: Context, val wordDance: UpdateWordDance)
    private class AudioAttach(val context: Context,val wordDanceId: String,val audioPath: String)
    private class VideoWordDance(val context: Context, val id: String, val title: String, val videoUrl: String)
    private class DeleteWordDance(val context: Context, val id: String)
    private class MarkDeleted (val context: Context, val id: String)
    private class WordDanceRef(val context: Context, val wordDance: SaveWordDance)
}
