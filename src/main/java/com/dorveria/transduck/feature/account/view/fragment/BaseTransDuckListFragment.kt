package com.dorveria.transduck.feature.account.view.fragment

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.yanzhenjie.recyclerview.swipe.f
import com.yanzhenjie.recyclerview.swipe.g
import com.yanzhenjie.recyclerview.swipe.h
import com.yanzhenjie.recyclerview.swipe.i
import com.yanzhenjie.recyclerview.swipe.j
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.account.view.adapter.WordDanceAdapter
import com.dorveria.transduck.feature.account.view.data.WordDanceList
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.publish.WordDanceSync
import rx.Observable
import rx.functions.Func1
import java.util.concurrent.TimeUnit

abstract class BaseTransDuckListFragment : FDSwipeRefreshListFragment<WordDanceAdapter>(){

    protected var dataHelper : WordDanceList? = null
    /**
     * 初始化数据
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        dataHelper= WordDanceList()
    }

    /**
     * RecyclerAdapter
     */
    override fun createRecyclerAdapter(): WordDanceAdapter {
        return WordDanceAdapter(dataHelper)
    }

    /**
     * 初始化View
     */
    override fun initView(savedInstanceState: Bundle?) {
        // recyclerView must be assigned before setRightMenu(), which casts it to
        // SwipeMenuRecyclerView. If it is still unset, no swipe menu is installed.
        recyclerView = findViewById(getRecyclerViewId())
        setRightMenu()
        super.initView(savedInstanceState)
        recyclerView!!.setBackgroundResource(R.color.color_white)
        //设置没有数据时的提示文字
        findViewById<TextView>(R.id.tv_no_data)?.run {
            setText(noDataHint)
        }
    }

    /**
     * This installs the swipe menu builder and the click listener. Both only take effect when the
     * list is a SwipeMenuRecyclerView.
     */
    private fun setRightMenu() {
        (recyclerView as? SwipeMenuRecyclerView)?.run {
            setSwipeMenuCreator(object : h{
                override fun a(leftMenu: f?, rightMenu: f?, position: Int) {
                    // Only the right-hand menu is filled, and a row with no right menu gets
                    // nothing.
                    if (rightMenu == null){
                        return
                    }
                    // The order padding, copy, delete, padding gives menu indices 0 to 3.
                    // onItemClick relies on that order, so reordering here changes which action
                    // each index runs.
                    addPadding(rightMenu)
                    addCopyMenu(rightMenu)
                    addDeleteMenu(rightMenu)
                    addPadding(rightMenu)
                }
            })
            setSwipeMenuItemClickListener(object : j{
                override fun a(menuBridge: g?, adapterPosition: Int) {
                    menuBridge?.run {
                        menuBridge.b()
                        val position = menuBridge.a()
                        onItemClick(adapterPosition,position)
                    }
                }
            })
        }
    }

    /**
     * The leading padding (0) acts as copy and the trailing padding (3) acts as delete. Taps next
     * to a button therefore count as that button. Rows without a copyId or id do nothing.
     */
    private fun onItemClick(position: Int, menuInde: Int) {
        recyclerAdapter?.getWordDance(position)?.run {
            when(menuInde){
                0,1->{
                    copyId?.run { copy2Clipboard(this) }
                }
                2,3 -> {
                    id?.run { performDeleteWordDance(this) }
                }
                else ->{}
            }
        }
    }

    private fun addCopyMenu(rightMenu: f) {
        val size = this.resources.getDimensionPixelSize(R.dimen.swipe_menu_width)
        val copyItem = i(context)
        copyItem.d(ViewGroup.LayoutParams.MATCH_PARENT)
        copyItem.a(R.color.color_e9e9e9)
        copyItem.c(size)
        copyItem.b(R.drawable.menu_copy)
        rightMenu.a(copyItem)
    }

    private fun addDeleteMenu(rightMenu: f) {
        val size = this.resources.getDimensionPixelSize(R.dimen.swipe_menu_width)
        val deleteItem = i(context)
        deleteItem.d(ViewGroup.LayoutParams.MATCH_PARENT)
        deleteItem.a(R.color.color_e9e9e9)
        deleteItem.c(size)
        deleteItem.b(R.drawable.menu_delete)
        rightMenu.a(deleteItem)
    }

    private fun addPadding(rightMenu: f) {
        val size = this.resources.getDimensionPixelSize(R.dimen.swipe_menu_padding)
        val padding = i(context)
        padding.d(ViewGroup.LayoutParams.MATCH_PARENT)
        padding.a(R.color.color_e9e9e9)
        padding.c(size)
        rightMenu.a(padding)
    }

    override fun onResume() {
        super.onResume()
        // The list refreshes on resume only until a refresh has succeeded. A null result counts as
        // not yet succeeded. The 0 ms timer defers refresh() until after onResume returns.
        if (isRefreshDataSuccessfully != true) {
            addSubscription(bindFragment(Observable.b(0, TimeUnit.MILLISECONDS))
                    .subscribe({ refresh() }, IgnoreThrowableAction()))
        }
    }

    /**
     * 具体刷新逻辑
     */
    override fun refreshData() {
        context?.run {
            // The list is synced first, then reloaded from local storage. The refresh indicator
            // stops however the sync ends.
            addSubscription(bindFragment(WordDanceSync.sync(this))
                    .a { stopRefreshingAndLoadingMore() }
                    .subscribe({ loadLocalData() }, IgnoreThrowableAction()))
        }
    }

    /**
     * 具体加载更多逻辑
     */
    override fun loadMoreData() {
        context?.run {
            (dataHelper?.run{dataHelper?.size()}?:0).let {
                addSubscription(bindFragment(loadMoreDataObservable(this,
                        it, 20))
                        .c({stopRefreshingAndLoadingMore()})
                        .subscribe({
                            // A null or empty page means the end of the list. It shows a toast and
                            // leaves the list unchanged.
                            if (it.isNullOrEmpty()){
                                showShortToast(getString(R.string.no_more_data))
                            } else {
                                dataHelper?.addAll(it)
                                updateRecyclerView()
                            }
                        }, IgnoreThrowableAction()))
            }
        }

    }

    protected abstract fun loadMoreDataObservable(context: Context, offset: Int,
                                           pageSize: Int): Observable<List<SimpleWordDance>>

    /**
     * The item is marked deleted, then synced, and only then is the local list reloaded. A failure
     * at any step skips the reload silently.
     */
    private fun performDeleteWordDance(wordDanceId: String){
        context?.run {
            addSubscription(bindFragment(WordDanceRepository2.markWordDanceDeleted(this, wordDanceId))
                    .a(rx.f.a_2.b())
                    .b(ContextMapper(this))
                    .subscribe({loadLocalData()},IgnoreThrowableAction()))
        }
    }

    /**
     * This ignores its Unit input and starts a sync with the captured context.
     */
    private class ContextMapper constructor(private val context: Context): Func1<Unit, Observable<Boolean>>{
        override fun call(t: Unit?): Observable<Boolean> {
            return WordDanceSync.sync(context)
        }
    }

    /**
     * Each subclass reloads its own list from local data. Sync completions and MeFragment call
     * this.
     */
    abstract fun loadLocalData()

    protected fun updateRecyclerView(){
        recyclerAdapter?.rebuildItems()
    }

    /**
     * No toast is shown when the fragment has no activity or no clipboard service.
     */
    private fun copy2Clipboard(content: String) {
        val manager = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.run {
            manager.text = content
            showShortToast("内容已复制")
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_trans_duck_list
    }

    override fun getNoDataHintCustomViewId(): Int {
        return R.id.ll_empty
    }
}
