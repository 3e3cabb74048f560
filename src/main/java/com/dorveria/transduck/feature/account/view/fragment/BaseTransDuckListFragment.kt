/*
 * Base list fragment for word-dance rows. It owns a WordDanceList, hands it to WordDanceAdapter,
 * and lets subclasses fill it through loadLocalData and loadMoreDataObservable. Pull-to-refresh
 * runs WordDanceSync.sync and then reloads local data, while load-more appends pages of 20
 * starting at the current list size. Each row swipes open a right menu of padding, copy, delete
 * and padding. Copy puts the row id on the clipboard, and delete marks the row deleted, syncs and
 * reloads. Every subscription is wrapped by bindFragment and registered through addSubscription.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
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

    /**
     * The adapter keeps the reference held here when createRecyclerAdapter runs, so initData has
     * to have run by then. Subclasses fill this list and call updateRecyclerView.
     */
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
        // recyclerView is assigned before setRightMenu and super.initView so both can use it; the
        // swipe menu is configured only when the layout's view is a SwipeMenuRecyclerView.
        recyclerView = findViewById(getRecyclerViewId())
        setRightMenu()
        super.initView(savedInstanceState)
        recyclerView!!.setBackgroundResource(R.color.color_white)
        //设置没有数据时的提示文字
        findViewById<TextView>(R.id.tv_no_data)?.run {
            setText(noDataHint)
        }
    }

    private fun setRightMenu() {
        (recyclerView as? SwipeMenuRecyclerView)?.run {
            setSwipeMenuCreator(object : SwipeMenuCreator{
                override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
                    if (rightMenu == null){
                        return
                    }
                    // Fixes the menu indices as 0 padding, 1 copy, 2 delete and 3 padding, which
                    // onItemClick maps back to actions.
                    addPadding(rightMenu)
                    addCopyMenu(rightMenu)
                    addDeleteMenu(rightMenu)
                    addPadding(rightMenu)
                }
            })
            setSwipeMenuItemClickListener(object : SwipeMenuItemClickListener{
                override fun onItemClick(menuBridge: SwipeMenuBridge?) {
                    menuBridge?.run {
                        menuBridge.closeMenu()
                        // adapterPosition picks the row, and position is the index of the tapped
                        // item inside the swipe menu. The menu is closed before the action runs.
                        val position = menuBridge.position
                        onItemClick(menuBridge.adapterPosition,position)
                    }
                }
            })
        }
    }

    /**
     * The leading padding (0) acts as copy and the trailing padding (3) acts as delete. Taps next
     * to a button therefore count as that button. Rows without an id do nothing.
     */
    private fun onItemClick(position: Int, menuIndex: Int) {
        recyclerAdapter?.getWordDance(position)?.run {
            when(menuIndex){
                0,1->{
                    id?.run { copy2Clipboard(this) }
                }
                2,3 -> {
                    id?.run { performDeleteWordDance(this) }
                }
                else ->{}
            }
        }
    }

    private fun addCopyMenu(rightMenu: SwipeMenu) {
        val size = this.resources.getDimensionPixelSize(R.dimen.swipe_menu_width)
        val copyItem = SwipeMenuItem(context)
        copyItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        copyItem.setBackground(R.color.color_e9e9e9)
        copyItem.setWidth(size)
        copyItem.setImage(R.drawable.menu_copy)
        rightMenu.addMenuItem(copyItem)
    }

    private fun addDeleteMenu(rightMenu: SwipeMenu) {
        val size = this.resources.getDimensionPixelSize(R.dimen.swipe_menu_width)
        val deleteItem = SwipeMenuItem(context)
        deleteItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        deleteItem.setBackground(R.color.color_e9e9e9)
        deleteItem.setWidth(size)
        deleteItem.setImage(R.drawable.menu_delete)
        rightMenu.addMenuItem(deleteItem)
    }

    private fun addPadding(rightMenu: SwipeMenu) {
        // Padding items have no image but are still menu items that receive taps, which is why
        // indices 0 and 3 map to actions.
        val size = this.resources.getDimensionPixelSize(R.dimen.swipe_menu_padding)
        val padding = SwipeMenuItem(context)
        padding.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        padding.setBackground(R.color.color_e9e9e9)
        padding.setWidth(size)
        rightMenu.addMenuItem(padding)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume until a refresh has succeeded, and a null flag counts as not
        // yet. The zero-delay timer runs refresh() through a bound subscription instead of
        // directly inside onResume.
        if (isRefreshDataSuccessfully != true) {
            addSubscription(bindFragment(Observable.timer(0, TimeUnit.MILLISECONDS))
                    .subscribe({ refresh() }, IgnoreThrowableAction()))
        }
    }

    /**
     * 具体刷新逻辑
     */
    override fun refreshData() {
        context?.run {
            // stopRefreshingAndLoadingMore runs only when the sync completes, not when it errors,
            // and loadLocalData runs for each value that sync emits.
            addSubscription(bindFragment(WordDanceSync.sync(this))
                    .doOnCompleted { stopRefreshingAndLoadingMore() }
                    .subscribe({ loadLocalData() }, IgnoreThrowableAction()))
        }
    }

    /**
     * 具体加载更多逻辑
     */
    override fun loadMoreData() {
        context?.run {
            (dataHelper?.run{dataHelper?.size()}?:0).let {
                // The offset is the number of rows already held, or 0 when dataHelper is null.
                // With 40 rows loaded, the request is offset 40 with page size 20.
                addSubscription(bindFragment(loadMoreDataObservable(this,
                        it, 20))
                        .doOnTerminate({stopRefreshingAndLoadingMore()})
                        .subscribe({
                            // A null or empty page is treated as the end: a toast is shown and the
                            // list is not changed. doOnTerminate stops the spinner on success and
                            // on error alike.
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

    private fun performDeleteWordDance(wordDanceId: String){
        context?.run {
            // The row is first marked deleted locally, then a sync starts on the io scheduler
            // through ContextMapper, and local data reloads when the sync emits.
            addSubscription(bindFragment(WordDanceRepository2.markWordDanceDeleted(this, wordDanceId))
                    .observeOn(rx.schedulers.Schedulers.io())
                    .flatMap(ContextMapper(this))
                    .subscribe({loadLocalData()},IgnoreThrowableAction()))
        }
    }

    /**
     * Turns the Unit emitted by markWordDanceDeleted into a new sync and ignores the value itself.
     */
    private class ContextMapper constructor(private val context: Context): Func1<Unit, Observable<Boolean>>{
        override fun call(t: Unit?): Observable<Boolean> {
            return WordDanceSync.sync(context)
        }
    }

    /**
     * Subclasses reload their rows into dataHelper here. MeFragment also calls this on every child
     * list after a sync or a logout.
     */
    abstract fun loadLocalData()

    protected fun updateRecyclerView(){
        // The adapter rebuilds its items from the shared dataHelper, so call this after each
        // change to that list.
        recyclerAdapter?.rebuildItems()
    }

    private fun copy2Clipboard(content: String) {
        // Does nothing if there is no activity or the service is not a ClipboardManager. Setting
        // text replaces the current clipboard content with plain text.
        val manager = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.run {
            manager.text = content
            showShortToast("内容已复制")
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_trans_duck_list
    }

    /**
     * Id of the empty-state container; initView fills its tv_no_data text with noDataHint.
     */
    override fun getNoDataHintCustomViewId(): Int {
        return R.id.ll_empty
    }
}
