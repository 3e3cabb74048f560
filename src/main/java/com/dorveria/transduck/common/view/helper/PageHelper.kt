package com.dorveria.transduck.common.view.helper

import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment

/**
 * Page numbers of a paged list: a refresh asks for the first page, a load-more for the one after
 * the last page that came back with items.
 */
class PageHelper<T> {

    private var page = FDSwipeRefreshListFragment.DEFAULT_PAGE

    fun getPage(refresh: Boolean): Int {
        // After a refresh and two non-empty load-mores, page is DEFAULT_PAGE + 2, so the next
        // load-more asks for DEFAULT_PAGE + 3.
        return if (refresh) FDSwipeRefreshListFragment.DEFAULT_PAGE else page + 1
    }

    fun getPageSize(): Int {
        return FDSwipeRefreshListFragment.DEFAULT_PER_PAGE
    }

    fun updatePage(refresh: Boolean, list: List<T>?) {
        if (refresh) {
            // Resets even when the first page came back empty.
            page = FDSwipeRefreshListFragment.DEFAULT_PAGE
        } else if (list != null && list.isNotEmpty()) {
            page++
        }
    }
}
