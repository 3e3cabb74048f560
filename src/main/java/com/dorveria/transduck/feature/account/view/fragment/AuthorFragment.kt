/*
 * Shows one author's profile header (avatar, nickname, title line, follow button) above a tabbed
 * pager of that author's videos. The header is filled only when an AuthorInfoEvent arrives on
 * RxBus, which stores the author fields, redraws the header and starts a fetch for the title. In
 * the code shown, the followed field is set only by AuthorInfoEvent and FollowStateEvent. A button
 * tap flips the button at once, and if the follow or unfollow request fails, the button is redrawn
 * from followed. Play events tagged with this page turn a video into a ShareItem, which is
 * serialized with Gson and passed to the author video player.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.dorveria.transduck.R
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.api.service.VideoApi
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.api.model.VideoItem
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.common.view.fragment.GKFragment
import com.dorveria.transduck.feature.account.data.event.AuthorInfoEvent
import com.dorveria.transduck.feature.account.data.event.FollowStateEvent
import com.dorveria.transduck.feature.account.data.api.FollowApi
import com.dorveria.transduck.feature.account.view.adapter.AuthorViewPagerAdapter
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.analytics.source.PageSource
import com.dorveria.transduck.feature.homepage.data.event.PlayVideoEvent
import com.dorveria.transduck.feature.main.event.PageChangeEvent
import com.dorveria.transduck.feature.main.event.pager.PageSwitchEvent
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import rx.functions.Action1
import rx.schedulers.Schedulers

class AuthorFragment : FDFragment() {

    /**
     * Author state is set from AuthorInfoEvent, except authorTitle, which comes from the fetch in
     * retrieveAuthorInfo. All of these stay null until the first event.
     */
    private var authorId: String? = null
    private var authorAvatar: String? = null
    private var authorNickname: String? = null
    private var authorTitle: String? = null
    /**
     * Follow state as last reported by an event. While a request is in flight, the button can show
     * the opposite, and error paths redraw the button from this value.
     */
    private var followed: Boolean = false

    /**
     * This fragment's index among its parent's pages, read from arguments in initData. It is null
     * when no arguments bundle was set, and it is compared with PageChangeEvent.position.
     */
    private var position: Int? = null

    /**
     * Assigned in initToolBar, called from initView. updateFollowButton uses safe calls, so before
     * that it changes nothing.
     */
    private var tvBtnFollow: TextView? = null

    companion object {

        private val PAGE_NAME = "作者"

        private val ARG_POSITION = "position"

        /**
         * Only this factory stores the position. A fragment built any other way has a null
         * position in the PageChangeEvent filter.
         */
        fun newInstance(position: Int): AuthorFragment {

            val bundle = Bundle()

            bundle.putInt(ARG_POSITION, position)


            val fragment = AuthorFragment()

            fragment.arguments = bundle

            return fragment

        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        this.position = arguments?.getInt(ARG_POSITION)
    }

    override fun initSubscription() {
        super.initSubscription()

        // Every subscription is bound to the fragment through bindFragment, and its errors go to
        // IgnoreThrowableAction instead of being thrown as unhandled.
        addSubscription(bindFragment(RxBus.toObservable(AuthorInfoEvent::class.java))
            .subscribe({
                this.authorId = it.authorId
                this.authorAvatar = it.avatar
                this.authorNickname = it.nickname
                this.followed = it.followed
                // The header is drawn from the event's data first. The title arrives later from
                // the fetch and redraws only the describe line.
                updateAuthorInfo()
                retrieveAuthorInfo()
            }, IgnoreThrowableAction()))

        addSubscription(bindFragment(RxBus.toObservable(FollowStateEvent::class.java))
            .subscribe({
                // Events for other authors are ignored. For this author, both the field and the
                // button change, so a follow change posted anywhere for this author shows here.
                if (it.authorId == this.authorId) {
                    this.followed = it.isFollowed
                    updateFollowButton(this.followed)
                }
            }, IgnoreThrowableAction()))

        // Only play requests tagged with this fragment's pageId are handled, although every
        // subscriber receives the same bus events.
        addSubscription(bindFragment(RxBus.toObservable(PlayVideoEvent::class.java))
            .filter { event -> this.pageId == event.pageId }
            .subscribe(Action1 {
                performPlayAuthorVideo(it.video)
            }, IgnoreThrowableAction()))
        // Passes only when the parent is a GKFragment whose pageId matches the event and this
        // fragment's position equals the event's position.
        addSubscription(bindFragment(RxBus.toObservable(PageChangeEvent::class.java))
            .filter {

                val parentFragment = parentFragment;

                (parentFragment is GKFragment) &&
                        (parentFragment.pageId == it.pageId) &&
                        (position == it.position)

            }
            .subscribe({
                // Built from the current author fields, which are still null if no AuthorInfoEvent
                // has arrived yet.
                val screenHelper = PageSource()
                screenHelper.authorId = (this.authorId)
                screenHelper.authorNickname = (this.authorNickname)
                screenHelper.screenName = (PAGE_NAME)

            }, IgnoreThrowableAction()))

    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        initToolBar()

        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val margin = resources.getDimensionPixelSize(R.dimen.view_pager_margin)
        viewPager.pageMargin = margin
        // The child fragment manager nests the pager's pages under this fragment.
        viewPager.adapter = AuthorViewPagerAdapter(childFragmentManager)

        val tabs = findViewById<TabLayout>(R.id.tab_layout)
        // Selection is shown only by the indicator view inside each tab's custom view. Reselecting
        // a tab keeps the indicator on.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            @SensorsDataInstrumented
            override fun onTabSelected(tab: TabLayout.Tab) {
                setTextStyle(tab, true)
                SensorsDataAutoTrackHelper.trackTabLayoutSelected(this, tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setTextStyle(tab, false)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                setTextStyle(tab, true)
            }
        })
        // setupWithViewPager recreates the tabs from the adapter's page titles, so the custom
        // views must be attached after this call.
        tabs.setupWithViewPager(viewPager)
        var selectTab: TabLayout.Tab? = null
        // The loop records the selected tab while swapping every tab to the custom layout. If
        // several tabs were selected, the last one found wins.
        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i)
            if (tab != null && tab.isSelected) {
                selectTab = tab
            }
            tab?.setCustomView(R.layout.item_author_tab_layout_custom_view)
        }

        // The custom views were attached after a tab was already selected, so that tab's indicator
        // is turned on here. With no tabs, selectTab is null and nothing happens.
        setTextStyle(selectTab, true)


    }

    private fun initToolBar() {
        findViewById<View>(R.id.iv_btn_back).setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // Back is handled by posting PageSwitchEvent(false) on the bus, not by this
                // fragment removing itself.
                RxBus.post(PageSwitchEvent(false))
            }
        })
        this.tvBtnFollow = findViewById(R.id.tv_btn_follow)
    }

    /**
     * INVISIBLE rather than GONE keeps the tab's layout size steady. The call changes nothing if
     * the tab is null, its custom view is not a ConstraintLayout, or it has no indicator.
     */
    private fun setTextStyle(tab: TabLayout.Tab?, isSelected: Boolean) {
        if (tab != null) {
            val customView = tab.customView
            val indicator = (customView as? ConstraintLayout)?.findViewById<View>(R.id.view_indicator)
            if (isSelected) {
                indicator?.visibility = View.VISIBLE
            } else {
                indicator?.visibility = View.INVISIBLE

            }


        }
    }

    /**
     * Fetches the author with the current authorId on the io scheduler and uses only the title. On
     * failure, the previous title stays on screen.
     */
    private fun retrieveAuthorInfo() {
        val responseObservable = RetrofitClient.getInstance().createService(VideoApi::class.java)
            .fetchAuthor(null, this.authorId)
            .subscribeOn(Schedulers.io())
        addSubscription(bindFragment(responseObservable)
            .subscribe(Action1 {
                this.authorTitle = it.title
                updateDescribeView()
            }, IgnoreThrowableAction()))
    }

    private fun updateAuthorInfo() {
        val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
        // Loads the avatar rounded to the 72dp avatar dimension, with the default avatar drawable
        // passed in the options.
        ImageLoader.getInstance()
            .displayImage(this.authorAvatar, ivAvatar, BitmapLoader
                .roundedOptions(resources.getDimensionPixelSize(R.dimen.avatar_size_72),
                    ResourceUtils.getDrawable(context!!,
                        R.drawable.icon_avatar_default)))

        val tvNickname = findViewById<TextView>(R.id.tv_nickname)
        tvNickname.text = (this.authorNickname)

        updateDescribeView()

        updateFollowButton(this.followed)

        // Expands the app bar so the newly shown author's header is visible even if the page was
        // scrolled.
        findViewById<AppBarLayout>(R.id.appbar_layout).setExpanded(true)
    }

    private fun updateDescribeView() {
        val tvDescribe = findViewById<TextView>(R.id.tv_describe)
        tvDescribe.text = (this.authorTitle)
    }

    /**
     * Sets the style, label and click action for the given state. Each call replaces the previous
     * listener, so a tap always requests the opposite of what the button shows. Click handlers
     * pass the new state, while error paths pass the field to roll back.
     */
    private fun updateFollowButton(followed: Boolean) {
        if (followed) {
            this.tvBtnFollow?.setBackgroundResource(R.drawable.rectangle_40dp_transparent_black)
            this.tvBtnFollow?.text = this.getString(R.string.followed_button)
            this.tvBtnFollow?.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(id: Int, view: View) {
                    // A tap acts only when isLoggedIn(tag) is true and an author is set.
                    if (UserSession.getInstance().isLoggedIn(tag)) {
                        val authorId = authorId
                        if (authorId != null) {
                            // The button flips before the request, but the followed field is left
                            // unchanged, so a failure can restore the earlier look.
                            updateFollowButton(false)
                            performUnFollowAuthor(authorId)
                        }
                    }
                }
            })
        } else {
            this.tvBtnFollow?.setBackgroundResource(R.drawable.rectangle_ffffff_40dp)
            this.tvBtnFollow?.text = this.getString(R.string.follow_button_author)
            this.tvBtnFollow?.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(id: Int, view: View) {
                    if (UserSession.getInstance().isLoggedIn(tag)) {
                        val authorId = authorId
                        if (authorId != null) {
                            updateFollowButton(true)
                            performFollowAuthor(authorId)
                        }
                    }
                }
            })
        }
    }

    /**
     * On error, the button is redrawn from followed, which the tap did not change, and
     * ToastErrorHandler reports the failure. A success result is discarded by IgnoreFollowResult.
     */
    private fun performFollowAuthor(authorId: String) {
        val followObservable = FollowApi.follow(PAGE_NAME, authorId, this.authorNickname)
        addSubscription(bindFragment(followObservable)
            .doOnError { updateFollowButton(this@AuthorFragment.followed) }
            .subscribe(IgnoreFollowResult, ToastErrorHandler(this)))
    }

    /**
     * Same as performFollowAuthor but unfollows, with the same rollback to followed on error.
     */
    private fun performUnFollowAuthor(authorId: String) {
        val followObservable = FollowApi.unfollow(PAGE_NAME, authorId, this.authorNickname)
        addSubscription(bindFragment(followObservable)
            .doOnError { updateFollowButton(this@AuthorFragment.followed) }
            .subscribe(IgnoreUnfollowResult, ToastErrorHandler(this)))
    }

    /**
     * A null video gives no selection, so nothing opens. Otherwise, the ShareItem goes to the
     * player as JSON with the fixed source tag producer_video_list.
     */
    private fun performPlayAuthorVideo(videoItem: VideoItem?) {
        val selection = trans2Selection(videoItem, this.followed, this.authorAvatar, this.authorNickname)
        if (selection != null) {
            val json = Gson().toJson(selection)
            val source = "producer_video_list"

            AuthorVideoPlayerFragment.create(json, source).show()
        }
    }

    /**
     * Copies the video's fields and the author data into a new ShareItem. authorId comes from the
     * field, while avatar, nickname and followed come from parameters, which the one caller fills
     * from the same fields.
     */
    private fun trans2Selection(videoItem: VideoItem?, followed: Boolean?, authorAvatar: String?, authorNickname: String?): ShareItem? {
        var selectionItem: ShareItem? = null
        if (videoItem != null) {
            selectionItem = ShareItem()
            selectionItem.id = (videoItem.getId())
            selectionItem.authorId = (this.authorId)
            selectionItem.avatar = (authorAvatar)
            selectionItem.nickname = (authorNickname)
            selectionItem.followed = (followed)
            selectionItem.title = (videoItem.getTitle())
            selectionItem.cover = (videoItem.getCover())
            selectionItem.url = (videoItem.getUrl())
            selectionItem.duration = (videoItem.getDuration())
            selectionItem.width = (videoItem.getWidth())
            selectionItem.height = (videoItem.getHeight())
            selectionItem.type = (videoItem.getType())
            selectionItem.ratio = (videoItem.getRatio())
            selectionItem.liked = (videoItem.getLiked())
            selectionItem.likeCount = (videoItem.getLikeCount())
        }
        return selectionItem
    }

    /**
     * This layout must contain every id looked up here: view_pager, tab_layout, iv_btn_back,
     * tv_btn_follow, iv_avatar, tv_nickname, tv_describe and appbar_layout.
     */
    override fun getViewLayoutId(): Int {
        return R.layout.fragment_author
    }

}
