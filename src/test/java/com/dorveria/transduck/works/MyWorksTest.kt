package com.dorveria.transduck.works

import android.content.ClipboardManager
import android.content.Context
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.TextView
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.typeface.TypefaceConfig
import com.dorveria.transduck.feature.wordDance.WordDanceRepository
import com.dorveria.transduck.preview.Previews
import com.yanzhenjie.recyclerview.swipe.SwipeMenuView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The home page's lists of the user's works, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MyWorksTest : AppTestCase() {

    @Test
    fun theListsShowTheWorksNewestFirstTwentyAPageAndMoreAtTheEnd() {
        val works = Works().signIn()
        // Works 1 to 25 are uploaded in that order, 2 ms apart, so work 25 is the newest.
        works.upload(*(1..25).map { Works.work("${works.mobile}-$it", "第${it}句") }.toTypedArray())
        startApp()
        val (all, published, _) = lists()
        waitFor { all.summaries().isNotEmpty() }
        // Only 20 of the 25 show at first: 25 downTo 6 is the newest twenty.
        assertEquals((25 downTo 6).map { "第${it}句" }, all.summaries())

        // Scrolling to the last adapter position must bring the remaining five, giving all 25
        // newest first.
        all.recycler().smoothScrollToPosition(all.recycler().adapter!!.itemCount - 1)
        waitFor { all.summaries().size == 25 }
        assertEquals((25 downTo 1).map { "第${it}句" }, all.summaries())

        click(tab(1))
        waitFor { published.view!!.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertEquals("还没有发布过作品", published.view!!.findViewById<TextView>(R.id.tv_no_data).text.toString())
    }

    @Test
    fun pullingTheListDownSyncsAndTheListsReload() {
        val works = Works()
        val (all) = startWithWorks(works, "旧的一句")
        // The 未发布 list is checked as well, because a pull on 全部 must reload the other lists too.
        val private = lists()[2]

        works.upload(Works.work("${works.mobile}-2", "另一台手机上的一句"))
        pullToRefresh(all)

        waitFor { all.summaries() == listOf("另一台手机上的一句", "旧的一句") }
        waitFor { private.summaries() == listOf("另一台手机上的一句", "旧的一句") }
    }

    @Test
    fun theSwipeMenuCopiesTheWorksIdAndDeletesTheWork() {
        val works = Works()
        val (all, ids) = startWithWorks(works, "留下的一句", "要删的一句")
        val (first, second) = ids

        // Row 0 is the newest work, 要删的一句, whose id is the second one returned, so the copied text
        // must equal second.
        val row = row(all, 0)
        swipeLeft(all, row)
        val menu = row.findViewById<SwipeMenuView>(R.id.swipe_right)
        click(menu.getChildAt(1))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(second, clipboard.text.toString())

        swipeLeft(all, row)
        click(menu.getChildAt(2))
        waitFor { all.summaries() == listOf("留下的一句") }
        // The delete must reach both sides: the backend keeps only first, and the device's
        // repository no longer finds second.
        waitFor { works.remote().keys == setOf(first) }
        assertEquals(null, WordDanceRepository.findById(activity, second))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tappingAWorkLoadsItsFilesAndOpensThePreview() {
        val works = Works().signIn()
        val id = "${works.mobile}-1"
        // 48000 bytes of a repeating 0..250 pattern, so the byte comparison after download would
        // catch truncated or reordered content.
        val audio = ByteArray(48_000) { (it % 251).toByte() }
        val audioUrl = Works.uploadToQiniu("audio-$id.m4a", audio)
        // A blank 36×64 PNG is enough, as the test only checks that the preview's last frame uses
        // a picture background.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
        val backgroundUrl = Works.uploadToQiniu("background-$id.png", picture.toByteArray())
        works.upload(Works.work(id, "打开的一句", typeface = "kuaileti", audioUrl = audioUrl, background = backgroundUrl))
        startApp()
        val all = lists()[0]
        waitFor { all.summaries() == listOf("打开的一句") }
        val audioPath = FileStorage.externalFilePath("audio", id, "m4a")
        // the device's player knows the downloaded sound's length (Robolectric plays no audio)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioPath), ShadowMediaPlayer.MediaInfo(3000, 0))
        assertFalse(TypefaceConfig.isDownloaded("kuaileti"))

        click(row(all, 0))

        // The larger limit leaves time for the audio, typeface and background to be fetched before
        // the preview opens.
        waitFor(20_000) { topFragment() is PreviewFragment }
        assertArrayEquals(audio, File(audioPath).readBytes())
        // The repository now holds the path of the downloaded file in place of the remote audio
        // URL.
        assertEquals(audioPath, WordDanceRepository.findById(activity, id)!!.audioPath)
        assertTrue(TypefaceConfig.isDownloaded("kuaileti"))
        assertArrayEquals(StandIns.fontHost.font!!.readBytes(), File(TypefaceConfig.getFilePath("kuaileti")).readBytes())
        waitFor { Previews.frames(this).lastOrNull()?.background?.startsWith("picture") == true }
    }

    /**
     * The click goes to the parent of the tab's custom view, the view TabLayout builds for the
     * tab, rather than to the custom view inside it.
     */
    private fun tab(index: Int): View =
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!.customView!!.parent as View
}
