/*
 * Lets the user pick a typeface from a list while keeping the alias the dialog opened with
 * separate from the pending choice. Both start from the alias passed in the arguments, and RxBus
 * events then drive the state. A TypefaceAlias event replaces the pending choice and refreshes the
 * list, a TypefaceChange event opens a download confirmation, and TrackingEvent download progress
 * redraws either the whole list or a single visible row. OK posts the pending alias and cancel
 * posts the initial one, so TypefaceAlias subscribers get an alias in either case, this fragment
 * included.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.TrackingEvent
import com.dorveria.transduck.feature.preview.event.TypefaceAlias
import com.dorveria.transduck.feature.preview.event.TypefaceChange
import com.dorveria.transduck.feature.preview.view.adapter.BaseOptionAdapter
import com.dorveria.transduck.feature.preview.view.adapter.TypefaceAdapter
import com.dorveria.transduck.feature.preview.view.viewholder.TypefaceViewHolder

import rx.functions.Action1

/**
 * 选择字体
 */
class TypefaceChooseDialogFragment: BaseChooseDialogFragment() {

    //region Data

    private var initTypefaceAlias: String? = null
    /**
     * Pending choice, replaced by TypefaceAlias events and posted when OK is pressed.
     */
    private var choseTypefaceAlias: String? = null

    //endregion

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        initTypefaceAlias = arguments?.getString(ARG_TYPEFACE_ALIAS)
        // Because the pending choice starts out equal to the initial alias, pressing OK without
        // any change posts the same alias that cancel would.
        choseTypefaceAlias = initTypefaceAlias
    }

    /**
     * 初始化订阅
     */
    override fun initSubscription() {
        super.initSubscription()

        // 当前选择的 typeface
        addSubscription(
            bindFragment(RxBus.toObservable(TypefaceAlias::class.java)).subscribe({
                // The list is redrawn only after the field changes, so rows are bound against the
                // new choice.
                choseTypefaceAlias = it.typefaceAlias
                updateRecyclerView()
            }, TypefaceSelectErrorHandler)
        )

        // 选择字体变化时需要判断是否已经下载
        addSubscription(
            bindFragment(RxBus.toObservable(TypefaceChange::class.java)).subscribe(ShowDownloadConfirmAction, DownloadRequestErrorHandler)
        )

        // 订阅字体下载行为
        addSubscription(
            bindFragment(RxBus.toObservable(TrackingEvent::class.java)).subscribe({
                handleTypefaceDownloadInfoChange(it)
            }, DownloadInfoErrorHandler)
        )
    }

    private fun handleTypefaceDownloadInfoChange(trackingEvent: TrackingEvent) {
        // Event types are matched as exact strings, and any other value is ignored. Only loading
        // touches a single row, through updateItemView, while start, error and completed refresh
        // the whole list.
        when (trackingEvent.eventType) {
            "start" -> {
                showShortToast("开始下载")
                updateRecyclerView()
            }
            "loading" -> {
                updateItemView(trackingEvent)
            }
            "error" -> {
                // The failure reason is logged under TAG, while the user sees only a short toast.
                Logger.error(TAG, trackingEvent.errorMsg)
                showShortToast("下载失败")
                updateRecyclerView()
            }
            "completed" -> {
                showShortToast("下载完成")
                updateRecyclerView()
            }
        }
    }

    /**
     * Rebinds only the row for the event's alias, and only if it is on screen. For example, with
     * rows 3 to 8 visible, an alias at index 5 is rebound and one at index 10 waits for the next
     * full refresh. Nothing happens if the layout manager is not linear or indexOfAlias returns
     * null.
     */
    private fun updateItemView(event: TrackingEvent) {
        // 现可见的 item
        val layoutManager = recycler_view?.layoutManager
        (layoutManager as? LinearLayoutManager)?.let { linearLayoutManager ->
            // 获取 item index
            val index = (adapter as TypefaceAdapter).indexOfAlias(event.typefaceAlias)
            // 获取可见的 first 与 last position
            val firstIndex = linearLayoutManager.findFirstVisibleItemPosition()
            val lastIndex = linearLayoutManager.findLastVisibleItemPosition()

            // 更新视图
            if (index != null && index in firstIndex..lastIndex) {
                // Layout position matches the adapter index here, because the index was checked
                // against the visible layout range.
                val viewHolder = recycler_view?.findViewHolderForLayoutPosition(index)
                (viewHolder as? TypefaceViewHolder)?.bindTypeface(choseTypefaceAlias!!, event.typefaceAlias)
            }
        }
    }

    override fun getRecyclerViewAdapter(): BaseOptionAdapter {
        // The adapter is built from the pending choice, which initData must already have set from
        // the arguments.
        return TypefaceAdapter(choseTypefaceAlias!!)
    }

    override fun updateRecyclerView() {
        recycler_view?.let {
            // The call is skipped while recycler_view is null, for example before the view exists
            // or after it has been cleared.
            adapter?.onOptionChanged(choseTypefaceAlias!!)
        }
    }

    override fun cancelButtonClicked() {
        // Re-posts the alias the dialog opened with, which resets the current alias for every
        // TypefaceAlias subscriber.
        RxBus.post(TypefaceAlias(initTypefaceAlias!!))
    }

    override fun okButtonClicked() {
        RxBus.post(TypefaceAlias(choseTypefaceAlias!!))
    }

    override val title: String get() {
        return "选择字体"
    }

    /**
     * Receives each TypefaceChange, casts it and opens a download confirmation for that event's
     * alias.
     */
    private object ShowDownloadConfirmAction: Action1<Any?> {
        override fun call(t: Any?) {
            showDownloadConfirm(t as TypefaceChange)
        }

        private fun showDownloadConfirm(t: TypefaceChange) {
            DownloadConfirmDialogFragment.newInstance(t.typefaceAlias).show()
        }
    }

    /**
     * Used as the onError of the TypefaceChange subscription; in RxJava an error ends that
     * subscription, so no later events arrive.
     */
    private object DownloadRequestErrorHandler: Action1<Throwable> {
        override fun call(t: Throwable?) {
            handleError(t)
        }

        private fun handleError(t: Throwable?) {
            IgnoreThrowableAction()
        }
    }

    private object DownloadInfoErrorHandler: Action1<Throwable> {
        override fun call(t: Throwable?) {
            handleError(t)
        }

        private fun handleError(t: Throwable?) {
            IgnoreThrowableAction()
        }
    }

    private object TypefaceSelectErrorHandler: Action1<Throwable> {
        override fun call(t: Throwable?) {
            handleError(t)
        }

        private fun handleError(t: Throwable?) {
            IgnoreThrowableAction()
        }
    }

    companion object {

        /**
         * Tag used when logging download errors.
         */
        private const val TAG = "TypefaceChooseDialogFragment"

        /**
         * Key shared by newInstance and initData.
         */
        private const val ARG_TYPEFACE_ALIAS = "typeface_alias"

        /**
         * 创建 fragment 的示例
         */
        fun newInstance(typefaceAlias: String): TypefaceChooseDialogFragment {

            // 设置 args
            val args = Bundle()
            args.putString(ARG_TYPEFACE_ALIAS, typefaceAlias)

            val fragment = TypefaceChooseDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
