/*
 * The holder's life runs bind, then play and pause any number of times, then release or
 * releasePlayer. Play does nothing before the first bind, because it needs the bound item. Play
 * creates the ExoPlayer only on first use; later calls resume that same player. The user's pause
 * is kept in PrefsHelper under a key built only from pageId, so every page of one feed shares that
 * flag. The play start and end times outlive the player so the page can read them after release.
 */
package com.dorveria.transduck.feature.homepage.view.viewholder

import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.analytics.events.VideoStartTracker
import com.dorveria.transduck.feature.analytics.events.VideoStopTracker
import com.dorveria.transduck.feature.analytics.source.PageSource
import com.dorveria.transduck.feature.homepage.data.event.AuthorFollowEvent
import com.dorveria.transduck.feature.homepage.data.event.LikeVideoEvent
import com.dorveria.transduck.feature.homepage.model.event.PlayerEvent
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.main.event.pager.PageSwitchEvent
import com.dorveria.transduck.feature.preview.edit.BitmapLoader

/**
 * One full-screen video page of the feed and the players. The video plays in an ExoPlayer created
 * when the page plays and released when it is released. Follow, like and share taps are posted for
 * the page with [pageId]: follow and like change the buttons at once, and the page redraws them
 * from its data once the backend has answered.
 */
class VideoViewHolder(itemView: View,
                      private val pageId: Int,
                      private val pageSource: PageSource,
                      private val repeatMode: Int,
                      private val isMyselfVideo: Boolean) : BaseViewHolder(itemView) {

    private val textureView: TextureView = findView(R.id.texture_view)
    private val coverView: ImageView = findView(R.id.iv_cover)
    private val playView: ImageView = findView(R.id.iv_play)
    private val avatarView: ImageView = findView(R.id.iv_avatar)
    private val followView: TextView = findView(R.id.tv_btn_follow)
    private val likeView: TextView = findView(R.id.tv_like)
    private val shareView: TextView = findView(R.id.tv_share)
    private val nicknameView: TextView = findView(R.id.tv_nickname)
    private val titleView: TextView = findView(R.id.tv_title)

    /**
     * Built once per holder and reused on every bind.
     */
    private val avatarOptions = BitmapLoader.roundedOptions(
            itemView.resources.getDimensionPixelSize(R.dimen.avatar_size_72),
            ResourceUtils.getDrawable(itemView.context, R.drawable.icon_avatar_default))

    /**
     * Null until the first bind; play and the tap handlers return early while it is null.
     */
    private var item: ShareItem? = null

    /**
     * Only set between the first play and a release; play uses it to tell a fresh start from a
     * resume.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Set only when a player is created, so pausing and resuming keep the first start time.
     */
    private var playStartTime: Long? = null

    /**
     * Written by releasePlayer; bind clears both times, and creating a player clears only this
     * one.
     */
    private var playEndTime: Long? = null

    /** The follow and like states the buttons show, which a tap turns over. */
    private var followed = false
    private var liked = false
    /**
     * The count the button shows, so repeated like taps change the shown number rather than the
     * item's stored count.
     */
    private var likeCount = 0L

    private val clickListener = object : GKOnClickListener() {
        override fun onViewClick(id: Int, v: View) {
            when (id) {
                // Both the video surface and the play icon toggle playback.
                R.id.texture_view, R.id.iv_play -> togglePlayback()
                // The author page is the second page of MainPagerFragment.
                R.id.iv_avatar -> RxBus.post(PageSwitchEvent(true))
                R.id.tv_btn_follow -> onFollowClick()
                R.id.tv_like -> onLikeClick()
                R.id.tv_share -> onShareClick()
            }
        }
    }

    init {
        // The follow button is wired even for the user's own videos; bind hides it then, and a
        // GONE view takes no taps.
        for (view in arrayOf(textureView, playView, avatarView, followView, likeView, shareView)) {
            view.setOnClickListener(clickListener)
        }
    }

    fun bind(item: ShareItem) {
        // A recycled page first lets go of the previous video.
        releasePlayer()
        this.item = item
        playStartTime = null
        playEndTime = null
        coverView.visibility = View.VISIBLE
        ImageLoader.getInstance().displayImage(item.cover, coverView, BitmapLoader.defaultDisplayOptions())
        ImageLoader.getInstance().displayImage(item.avatar, avatarView, avatarOptions)
        // A null or empty nickname shows nothing rather than a lone "@".
        nicknameView.text = if (item.nickname.isNullOrEmpty()) "" else "@" + item.nickname
        titleView.text = item.title
        followView.visibility = if (isMyselfVideo) View.GONE else View.VISIBLE
        // The play icon follows the shared pause flag, so a page bound after a user pause in this
        // feed shows it too.
        updatePlayView()
        updateFollow(item.authorId, item.followed)
        updateLike(item.authorId, item.id, item.liked, item.likeCount)
        updateShareCount(item.shareCount)
    }

    /**
     * Plays the video from the page's item, creating and preparing the player on first use.
     */
    fun play(position: Int) {
        val item = item ?: return
        val url = item.url
        if (url.isNullOrEmpty()) {
            return
        }
        var player = player
        if (player == null) {
            player = SimpleExoPlayer.Builder(itemView.context).build()
            player.setVideoTextureView(textureView)
            player.repeatMode = repeatMode
            player.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    // The cover hides only once a frame is drawn; releasePlayer shows it again.
                    coverView.visibility = View.GONE
                }
            })
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            this.player = player
            playStartTime = System.currentTimeMillis()
            playEndTime = null
        }
        // On a resume only this and the steps below run, so the player continues from the position
        // it kept.
        player.playWhenReady = true
        // Playing clears the user-pause flag for the whole feed.
        PrefsHelper.putBoolean(stopKey(), false)
        updatePlayView()
        // The start is tracked on every play, resumes included, with the position in milliseconds
        // truncated to Int.
        VideoStartTracker.trackVideoStart(pageSource.pageName, item.authorId, item.nickname, item.id,
                item.duration, player.currentPosition.toInt())
        RxBus.post(PlayerEvent(pageId))
    }

    fun pause(position: Int = adapterPosition) {
        // The player and the pause flag stay as they are; togglePlayback sets the flag before
        // calling this.
        player?.playWhenReady = false
        updatePlayView()
    }

    /**
     * Stops and frees the player; [source] says why, for the stop tracking. The play times stay
     * readable until the page plays again.
     */
    fun release(position: Int, source: String) {
        // A page that never played has no player, so it reports no stop.
        val player = player ?: return
        val item = item
        // Tracked before releasePlayer, while the player can still give its position.
        VideoStopTracker.trackVideoStop(pageSource.pageName, item?.authorId, item?.nickname, item?.id, source,
                item?.duration, player.currentPosition.toInt())
        releasePlayer()
    }

    fun releasePlayer() {
        val player = player ?: return
        // The end time is written on every release and stays until the next bind or a new player.
        playEndTime = System.currentTimeMillis()
        player.release()
        this.player = null
        coverView.visibility = View.VISIBLE
    }

    fun getPlayStartTime(): Long? {
        return playStartTime
    }

    fun getPlayEndTime(): Long? {
        return playEndTime
    }

    fun updateFollow(authorId: String?, isFollowed: Boolean?) {
        // A null state counts as not followed.
        followed = isFollowed ?: false
        if (followed) {
            followView.setBackgroundResource(R.drawable.rectangle_40dp_transparent_black)
            followView.setText(R.string.followed_button)
        } else {
            followView.setBackgroundResource(R.drawable.rectangle_ffffff_40dp)
            followView.setText(R.string.follow_button_author)
        }
    }

    fun updateLike(authorId: String?, videoId: String?, isLiked: Boolean?, likeCount: Long?) {
        liked = isLiked ?: false
        // For example, a null count shows "♥ 0".
        this.likeCount = likeCount ?: 0
        likeView.isSelected = liked
        likeView.text = "♥ " + this.likeCount
    }

    fun updateShareCount(shareCount: Long?) {
        shareView.text = (shareCount ?: 0).toString()
    }

    private fun onFollowClick() {
        val item = item ?: return
        val authorId = item.authorId ?: return
        // When isLoggedIn is false, the tap changes nothing here.
        if (!UserSession.getInstance().isLoggedIn(LOGIN_SOURCE)) {
            return
        }
        val follow = !followed
        // The button turns over before the event goes out; the page redraws it from its data
        // later.
        updateFollow(authorId, follow)
        RxBus.post(AuthorFollowEvent(pageId, follow, authorId, item.nickname ?: "", item.avatar ?: "",
                item.description ?: "", item.followersCount ?: 0, item.followingCount ?: 0, item.source ?: ""))
    }

    private fun onLikeClick() {
        val item = item ?: return
        val videoId = item.id ?: return
        if (!UserSession.getInstance().isLoggedIn(LOGIN_SOURCE)) {
            return
        }
        val like = !liked
        // For example, a liked video showing 10 shows 9 after a tap, and 10 again after a second
        // tap.
        updateLike(item.authorId, videoId, like, likeCount + if (like) 1 else -1)
        // The event carries the item's stored like count, not the adjusted number shown on the
        // button.
        RxBus.post(LikeVideoEvent(pageId, like, item.authorId ?: "", videoId, item.title ?: "",
                item.likeCount ?: 0, item.playCount ?: 0, item.cover ?: "", item.url ?: ""))
    }

    private fun onShareClick() {
        val item = item ?: return
        // For example, 12750 ms played gives 12 seconds; with no player it gives 0.
        val playedSeconds = ((player?.currentPosition ?: 0L) / 1000).toInt()
        // For example, a duration of 30500 ms gives 30 seconds; a null duration gives 0.
        val duration = (item.duration ?: 0) / 1000
        RxBus.post(ShareEvent(pageId, selection = Gson().toJson(item), playedSeconds = playedSeconds, duration = duration))
    }

    /**
     * A pause the user chose is stored for the page, so that the page does not play again by
     * itself until the user resumes.
     */
    private fun togglePlayback() {
        val player = player
        // playWhenReady means playing or about to play, so this tap counts as a pause the user
        // chose.
        if (player != null && player.playWhenReady) {
            PrefsHelper.putBoolean(stopKey(), true)
            pause()
        } else {
            // With no player, or a paused one, play creates the player if needed or resumes it.
            play(adapterPosition)
        }
    }

    private fun updatePlayView() {
        playView.visibility = if (PrefsHelper.getBoolean(stopKey(), false)) View.VISIBLE else View.GONE
    }

    private fun stopKey(): String {
        // The key depends only on pageId, which is why all pages of one feed share a single flag.
        return "is_initiative_stop$pageId"
    }

    companion object {
        /**
         * Both the follow and the like taps pass this to isLoggedIn.
         */
        private const val LOGIN_SOURCE = "arg_login_source_video_player"
    }
}
