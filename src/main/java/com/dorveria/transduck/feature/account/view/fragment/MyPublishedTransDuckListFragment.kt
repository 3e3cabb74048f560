/*
 * Lists the word dances the user has published, through the shared list fragment. The first load
 * asks loadPublishedWordDances for page 0 with 20 items and replaces the adapter data. It records
 * whether the refresh succeeded and stops the refresh indicators when the stream ends.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.content.Context
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import rx.Observable

/**
 * Transduck
 *
 * desc：创作的Transduck
 *
 */
class MyPublishedTransDuckListFragment() :
        BaseTransDuckListFragment() {

    companion object {
        fun newInstance(): MyPublishedTransDuckListFragment {
            return MyPublishedTransDuckListFragment()
        }

    }

    override fun getNoDataHint(): String {
        return resources.getString(R.string.empty_publish_hint)
    }

    /**
     * 第1页获取本地缓存
     */
    override fun loadLocalData() {
        // Returns without loading when the fragment has no context, for example after detaching.
        val context = context ?: return
        // The success flag is set from doOnCompleted or doOnError before doOnTerminate stops the
        // indicators. IgnoreThrowableAction keeps a failed request from reaching the subscriber as
        // an unhandled error.
        addSubscription(bindFragment(WordDanceRepository2.loadPublishedWordDances(context, 0, 20))
                .doOnError { setRefreshDataSuccessfully(false) }
                .doOnCompleted { setRefreshDataSuccessfully(true) }
                .doOnTerminate { stopRefreshingAndLoadingMore() }
                .subscribe({ wordDanceList ->
                    dataHelper?.replaceAll(wordDanceList)
                    // Runs only if the stream emits a list; an error path leaves the previous data
                    // in place.
                    updateRecyclerView()
                }, IgnoreThrowableAction()))
    }

    /**
     * Later pages use loadPublishedWordDances, the same call as the first page.
     */
    override fun loadMoreDataObservable(context: Context, page: Int, pageSize: Int): Observable<List<SimpleWordDance>> {
        return WordDanceRepository2.loadPublishedWordDances(context, page, pageSize)
    }
}
