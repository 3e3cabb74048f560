/*
 * Shows ShareItem entries in a swipe-refresh list. The first items come from a JSON argument set
 * by newInstance and parsed in initData. Later pages arrive only as DataSyncEvent on RxBus.
 * Pull-to-refresh and load-more post RefreshListEvent instead of fetching. handleDataRetrieved
 * changes selections in place, then calls refreshItems on the adapter.
 */
package com.dorveria.transduck.feature.homepage.view.fragment

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorveria.transduck.R
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.util.ScreenMetrics
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.homepage.data.event.RefreshListEvent
import com.dorveria.transduck.feature.homepage.data.event.DataSyncEvent
import com.dorveria.transduck.feature.homepage.view.adapter.WordDanceAdapter

import rx.functions.Action1

class WordDanceFeedListFragment : FDSwipeRefreshListFragment<WordDanceAdapter>() {

    /**
     * Set to null by clearData; after that the safe calls in handleDataRetrieved skip the update.
     */
    private var selections: ArrayList<ShareItem>? = null


    /**
     * The subclass keeps the generic type ArrayList<ShareItem>, so Gson builds ShareItem elements
     * rather than untyped maps.
     */
    class SelectionListTypeToken : TypeToken<ArrayList<ShareItem>>()


    class TopSpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val params = view.layoutParams as RecyclerView.LayoutParams
            // Only the view at layout position 0 gets a 5dp top gap; all other views keep a zero
            // offset.
            if (params.viewLayoutPosition == 0) {
                outRect.top = ScreenMetrics.dpToPx(5.0f)
            }
        }

    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        val bundle = arguments
        // A missing bundle or key gives null, which getSelectionList turns into an empty list.
        selections = getSelectionList(bundle?.getString(ARG_SELECTION_LIST))
    }

    /**
     * Returns an empty list for null or empty input, or when parsing throws; the exception message
     * is logged under TAG.
     */
    private fun getSelectionList(jsonData: String?): ArrayList<ShareItem> {
        var selectionList = ArrayList<ShareItem>()
        if (!jsonData.isNullOrEmpty()) {
            try {
                selectionList = Gson().fromJson<ArrayList<ShareItem>>(jsonData, SelectionListTypeToken().type)
            } catch (e: Exception) {
                Logger.log(TAG, e.message)
            }
        }

        return selectionList
    }

    override fun initSubscription() {
        super.initSubscription()

        addSubscription(
            bindFragment(RxBus.toObservable(DataSyncEvent::class.java))
                .subscribe(Action1<DataSyncEvent> {
                    handleDataRetrieved(it)
                }, IgnoreThrowableAction()))
    }

    private fun handleDataRetrieved(event: DataSyncEvent) {
        val selectionList = getSelectionList(event.jsonData)
        // A refresh replaces the items and any other event appends. With 10 items, a non-refresh
        // event carrying 5 gives 15, while a refresh carrying 5 gives 5.
        if (event.isRefresh) {
            selections?.clear()
        }
        selections?.addAll(selectionList)
        recyclerAdapter?.refreshItems()

        // Stops the spinner for either kind of request once its data has arrived.
        stopRefreshingAndLoadingMore()
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        setRecyclerViewBackgroundResource(R.color.color_99000000)
        recyclerView?.addItemDecoration(TopSpacingDecoration())
    }

    override fun createRecyclerAdapter(): WordDanceAdapter {
        return WordDanceAdapter(selections)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_swipe_refresh_list
    }

    override fun refreshData() {
        // The true argument marks a refresh. This fragment fills its list only from DataSyncEvent
        // in handleDataRetrieved.
        RxBus.post(RefreshListEvent(true))
    }

    override fun loadMoreData() {
        // Load-more posts the event built with no argument.
        RxBus.post(RefreshListEvent())
    }

    override fun clearData() {
        super.clearData()

        selections?.clear()
        selections = null
    }

    companion object {

        private const val TAG = "WorldListFragment"

        private const val ARG_SELECTION_LIST = "selection_list"

        /**
         * The JSON is stored as a fragment argument and parsed in initData.
         */
        fun newInstance(selections: String): WordDanceFeedListFragment {
            val args = Bundle()
            args.putString(ARG_SELECTION_LIST, selections)
            val fragment = WordDanceFeedListFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
