package com.dorveria.transduck.feature.preview.view.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.app.Fragment
import android.widget.Toast
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.listener.ToastHelper
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.wechat.login.WeixinLoginHelper
import com.dorveria.transduck.feature.wechat.share.event.WeChatShareEvent
import com.dorveria.transduck.feature.weibo.share.event.WeiboShareEvent
import java.lang.ref.WeakReference

/**
 * Shares a video with a picture of the screen it is shown on: to WeChat friends ("message") or
 * moments ("moments") through the WeChat SDK, or to Weibo ("weibo") through the Weibo app. The
 * result comes back to the sharing page as WeChatShareEvent or WeiboShareEvent.
 */
object ScreenshotHelper {

    /**
     * Thumbnail width in pixels; the height keeps the screen's aspect ratio.
     */
    private const val THUMB_WIDTH = 150

    /**
     * Every transaction sent starts with this, so onWeChatShareResponse can tell its own answers.
     */
    private const val TRANSACTION_PREFIX = "share:"

    /**
     * The intent is sent only to this package.
     */
    private const val WEIBO_PACKAGE = "com.sina.weibo"

    /** The screen last captured, which a Weibo share is started from. */
    private var screen: WeakReference<Activity>? = null

    /**
     * What the fragment's window shows now, or null before the window has a size.
     */
    fun capture(fragment: Fragment): Bitmap? {
        val activity = fragment.activity ?: return null
        // Stored before the size check, so a later Weibo share has a screen even when no bitmap
        // comes back.
        screen = WeakReference(activity)
        val view = activity.window?.decorView ?: return null
        // Bitmap.createBitmap throws on a zero width or height.
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        // Four bytes per pixel, for example 1080 x 1920 is 8,294,400 bytes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun share(pageId: Int, type: String, bitmap: Bitmap?, selection: ShareItem) {
        // Any other type does nothing and posts no event.
        when (type) {
            "message" -> shareToWeChat(pageId, SendMessageToWX.Req.WXSceneSession, bitmap, selection)
            "moments" -> shareToWeChat(pageId, SendMessageToWX.Req.WXSceneTimeline, bitmap, selection)
            "weibo" -> shareToWeibo(pageId, selection)
        }
    }

    private fun shareToWeChat(pageId: Int, scene: Int, bitmap: Bitmap?, selection: ShareItem) {
        val video = WXVideoObject()
        video.videoUrl = selection.url
        val message = WXMediaMessage(video)
        message.title = selection.title
        message.description = selection.nickname
        if (bitmap != null) {
            // Multiplying first keeps precision. For example, 1080 x 1920 gives 1920 * 150 / 1080
            // = 266.
            val height = bitmap.height * THUMB_WIDTH / bitmap.width
            message.thumbData = BitmapLoader.compressToJpeg(Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, height, true))
        }
        val req = SendMessageToWX.Req()
        // For example, pageId 3 gives "share:3:" followed by the current milliseconds, which makes
        // each request distinct.
        req.transaction = TRANSACTION_PREFIX + pageId + ":" + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        // When share returns false, the page gets ERR_SENT_FAILED at once.
        if (!WeixinLoginHelper.getInstance().share(req)) {
            RxBus.post(WeChatShareEvent(pageId, BaseResp.ErrCode.ERR_SENT_FAILED, "要先安装微信哦~"))
        }
    }

    /**
     * WeChat's answer to a share sent by [shareToWeChat]; answers to other requests are left alone.
     */
    @JvmStatic
    fun onWeChatShareResponse(resp: SendMessageToWX.Resp) {
        // A null transaction or one from another request is ignored.
        val transaction = resp.transaction ?: return
        if (!transaction.startsWith(TRANSACTION_PREFIX)) {
            return
        }
        // Example: "share:3:..." becomes "3:...", then 3. A part that is not a number is ignored.
        val pageId = transaction.removePrefix(TRANSACTION_PREFIX).substringBefore(":").toIntOrNull() ?: return
        // Every code besides OK and user cancel counts as failure.
        val message = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> "分享成功"
            BaseResp.ErrCode.ERR_USER_CANCEL -> "取消了分享"
            else -> "分享失败"
        }
        RxBus.post(WeChatShareEvent(pageId, resp.errCode, message))
    }

    /**
     * Hands the video's title and address to the Weibo app; code 0 once it has taken them.
     */
    private fun shareToWeibo(pageId: Int, selection: ShareItem) {
        // This is the activity of the last capture. If it is gone or was never captured, the code
        // stays 1.
        val activity = screen?.get()
        var code = 1
        if (activity != null) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.setPackage(WEIBO_PACKAGE)
            // A null title or url becomes an empty string, not "null".
            intent.putExtra(Intent.EXTRA_TEXT, (selection.title ?: "") + " " + (selection.url ?: ""))
            try {
                activity.startActivity(intent)
                // 0 means only that the Weibo app was started.
                code = 0
            } catch (e: ActivityNotFoundException) {
                ToastHelper.show("要先安装微博哦~", Toast.LENGTH_SHORT)
            }
        }
        // Posted on every path, including when there is no activity.
        RxBus.post(WeiboShareEvent(pageId, code))
    }
}
