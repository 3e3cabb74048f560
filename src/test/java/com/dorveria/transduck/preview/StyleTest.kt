/*
 * Tests styling a work on the edit screen: its typeface, its background, and the standard and
 * major text colours. Each test opens the editor through Previews.openEditor and picks options
 * inside dialog fragments found with Previews.dialog. After confirming, it checks either the edit
 * screen's views or the frames the preview drew once PreviewFragment is back on top. Fonts come
 * from StandIns.fontHost, pictures from StandIns.mediaHost, and uploads go to StandIns.qiniu. This
 * lets tests make a font missing or the upload store fail, and then check that the screen keeps
 * its state.
 */
package com.dorveria.transduck.preview

import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.MediaStoreStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.imageviewer.view.dialogfragment.ImageSelectorDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.BackgroundChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.DownloadConfirmDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TextColorChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TypefaceChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.fragment.EditSentencesFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.typeface.TypefaceCache
import com.dorveria.transduck.feature.typeface.TypefaceConfig
import com.dorveria.transduck.preview.Previews.find
import com.dorveria.transduck.record.allowRequestedPermissions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A work's typeface, background and text colours, chosen on the edit screen. */
@RunWith(RobolectricTestRunner::class)
class StyleTest : AppTestCase() {

    /**
     * Runs before every test, ahead of any picture being added to the media store.
     */
    @Before
    fun devices() {
        MediaStandIn.install()
        MediaStoreStandIn.install()
    }


    /** The typeface option of alias in the open typeface dialog. */
    private fun option(dialog: TypefaceChooseDialogFragment, alias: String): View {
        // Rows follow TypefaceConfig.displayNames in key order, so the alias's index among the
        // keys is its adapter position. An alias that is not a key gives -1, and the wait below
        // never finds a holder.
        val index = TypefaceConfig.displayNames.keys.indexOf(alias)
        val list = dialog.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // A holder exists only once the list has laid out that row, so the lookup waits for it
        // before the !!.
        waitFor { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    @Test
    fun chooseATypefaceThatIsDownloadedFirst() {
        Previews.openEditor(this, 3)
        click(find(R.id.text_view_typeface))
        var dialog = Previews.dialog<TypefaceChooseDialogFragment>(this)
        // Eight typeface options are listed, and cuhei starts with its download icon showing.
        assertEquals(8, dialog.view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals(View.VISIBLE, option(dialog, "cuhei").findViewById<View>(R.id.image_view_download).visibility)

        // Tapping a typeface that is not on disk opens a download confirmation instead of
        // selecting it.
        click(option(dialog, "cuhei").findViewById(R.id.image_view_typeface))
        val confirm = Previews.dialog<DownloadConfirmDialogFragment>(this)
        assertEquals("该字体没有下载(文件大小约8.4MB)\n确认下载吗？", confirm.view!!.findViewById<TextView>(R.id.tv_title).text.toString())
        click(confirm.view!!.findViewById(R.id.btn_positive))
        // The download counts as done once the font file exists at its TypefaceConfig path and the
        // completion toast is the latest. The start toast must also have been shown along the way.
        waitFor { File(TypefaceConfig.getFilePath("cuhei")).exists() }
        waitFor { ShadowToast.getTextOfLatestToast() == "下载完成" }
        assertTrue(ShadowToast.showedToast("开始下载"))
        // The saved file must match fontHost's font byte for byte.
        assertArrayEquals(StandIns.fontHost.font!!.readBytes(), File(TypefaceConfig.getFilePath("cuhei")).readBytes())

        // A second tap, now that the font is on disk, selects it, which shows its indicator.
        click(option(dialog, "cuhei").findViewById(R.id.image_view_typeface))
        assertEquals(View.VISIBLE, option(dialog, "cuhei").findViewById<View>(R.id.view_indicator).visibility)
        click(dialog.view!!.findViewById(R.id.text_view_ok))
        // The first ok closes the typeface dialog, and this one leaves the edit screen for the
        // preview.
        click(find(R.id.text_view_ok))
        waitFor { topFragment() is PreviewFragment }
        val cuhei = TypefaceCache.loadTypeface(activity, "cuhei")
        // === compares identity, so the last frame must use the very Typeface object that
        // TypefaceCache returns for cuhei.
        waitFor { Previews.frames(this).last().texts.first().typeface === cuhei }
    }

    @Test
    fun aFontDownloadThatFailsLeavesTheTypefaceToDownload() {
        // Marking this file removed on fontHost makes the cusong download fail. The finally clears
        // the list so that later tests get every font.
        StandIns.fontHost.removed.add("SourceHanSerifCN-Heavy.otf")
        try {
            Previews.openEditor(this, 3)
            click(find(R.id.text_view_typeface))
            val dialog = Previews.dialog<TypefaceChooseDialogFragment>(this)
            click(option(dialog, "cusong").findViewById(R.id.image_view_typeface))
            click(Previews.dialog<DownloadConfirmDialogFragment>(this).view!!.findViewById(R.id.btn_positive))

            waitFor { ShadowToast.getTextOfLatestToast() == "下载失败" }
            // After the failure no file may remain, cusong still shows its download icon, and the
            // indicator stays on tehei.
            assertFalse(File(TypefaceConfig.getFilePath("cusong")).exists())
            assertEquals(View.VISIBLE, option(dialog, "cusong").findViewById<View>(R.id.image_view_download).visibility)
            assertEquals(View.VISIBLE, option(dialog, "tehei").findViewById<View>(R.id.view_indicator).visibility)
        } finally {
            StandIns.fontHost.removed.clear()
        }
    }

    /** Opens the background dialog from the edit screen, on its tab (0 colours, 1 pictures). */
    private fun openBackgrounds(tab: Int): BackgroundChooseDialogFragment {
        // The tab is clicked through the parent of its custom view, not the custom view itself.
        click(find(R.id.text_view_background))
        val dialog = Previews.dialog<BackgroundChooseDialogFragment>(this)
        val tabs = dialog.view!!.findViewById<TabLayout>(R.id.tab_layout)
        click(tabs.getTabAt(tab)!!.customView!!.parent as View)
        return dialog
    }

    /**
     * Uses the same wait-then-lookup as option, on any dialog with a recycler_view. It returns the
     * child with the given id inside the row at index.
     */
    private fun cell(dialog: DialogFragment, index: Int, id: Int): View {
        val list = dialog.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(id)
    }

    /** A picture on the device, as the camera leaves one. */
    private fun devicePicture() {
        // The file goes under the app's external pictures directory and is registered with
        // MediaStoreStandIn, so the image selector can list it.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png")
        file.parentFile!!.mkdirs()
        file.writeBytes(StandIns.mediaHost.picture("photo"))
        MediaStoreStandIn.addImage(file.path, "image/png")
    }

    /** The user picks the device picture in the background dialog's image selector, then closes both. */
    private fun pickDevicePicture(chooser: BackgroundChooseDialogFragment) {
        devicePicture()
        // This action asks for permissions first; they are granted, and idle() lets the selector
        // appear.
        click(chooser.view!!.findViewById(R.id.image_view_new_bg))
        allowRequestedPermissions()
        idle()
        val selector = Previews.dialog<ImageSelectorDialogFragment>(this)
        // Cell 0 is the picture just added, and the click goes to the image's parent.
        click(cell(selector, 0, R.id.image_view_image).parent as View)
        click(chooser.view!!.findViewById(R.id.text_view_ok))
        // The chooser is confirmed first, and only then is the selector dismissed with back.
        selector.dialog!!.onBackPressed()
        idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chooseABackgroundColourPictureOrDevicePicture() {
        Previews.openEditor(this, 3)
        val background = find<ImageView>(R.id.image_view_background)
        var dialog = openBackgrounds(0)
        // Colour cell 1 must become the ColorDrawable behind the background ImageView, with
        // exactly that colour value.
        click(cell(dialog, 1, R.id.image_view_item))
        click(dialog.view!!.findViewById(R.id.text_view_ok))
        assertEquals(0xff38234d.toInt(), (background.background as ColorDrawable).color)

        dialog = openBackgrounds(1)
        click(cell(dialog, 0, R.id.image_view_item))
        click(dialog.view!!.findViewById(R.id.text_view_ok))
        // A picture background is set as the ImageView's drawable, which may arrive later, hence
        // the wait.
        waitFor { background.drawable != null }

        // The key count is taken first, so leaving the edit screen must add exactly one upload.
        val uploads = StandIns.qiniu.keys().size
        pickDevicePicture(openBackgrounds(1))
        click(find(R.id.text_view_ok))
        // the device picture is uploaded, and the preview draws it
        waitFor { topFragment() is PreviewFragment }
        assertEquals(uploads + 1, StandIns.qiniu.keys().size)
        // The preview's last frame must then record a picture background.
        waitFor { Previews.frames(this).last().background.startsWith("picture") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBackgroundUploadThatFailsKeepsTheEditScreen() {
        Previews.openEditor(this, 3)
        pickDevicePicture(openBackgrounds(1))
        // While the store fails, pressing ok must show the error toast within 30 seconds. The edit
        // screen must stay instead of moving to the preview.
        Previews.whileQiniuDown {
            click(find(R.id.text_view_ok))
            waitFor(30_000) { ShadowToast.getTextOfLatestToast() == "出错了" }
        }
        idle()
        assertTrue(topFragment() is EditSentencesFragment)
    }

    /** Chooses the colour at index in the text colour dialog opened by the view with id. */
    private fun chooseColour(id: Int, title: String, index: Int) {
        click(find(id))
        val dialog = Previews.dialog<TextColorChooseDialogFragment>(this)
        // The title shows which colour the dialog sets, so each call checks that the right dialog
        // opened.
        assertEquals(title, dialog.view!!.findViewById<TextView>(R.id.text_view_title).text.toString())
        click(cell(dialog, index, R.id.round_rect_view_item))
        click(dialog.view!!.findViewById(R.id.text_view_ok))
    }

    @Test
    fun chooseTheTextAndHighlightColours() {
        Previews.openEditor(this, 3)
        // Sets standard colour index 2 and major colour index 3; row 1 is then tapped to make it
        // the major sentence.
        chooseColour(R.id.text_view_standard_color, "字色", 2)
        chooseColour(R.id.text_view_major_color, "重点字色", 3)
        val list = find<RecyclerView>(R.id.recycler_view)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        click(row(1).findViewById(R.id.view_parent))
        val text = { i: Int -> row(i).findViewById<TextView>(R.id.edit_text_content).currentTextColor }
        // Only row 1 takes the major colour, and rows 0 and 2 keep the standard one.
        assertEquals(listOf(0xff666666.toInt(), 0xff00ff93.toInt(), 0xff666666.toInt()), (0..2).map(text))

        click(find(R.id.text_view_ok))
        waitFor { topFragment() is PreviewFragment }
        click(activity.findViewById(R.id.texture_view_preview))
        // After the tap, the test waits for a frame that draws two texts: the first in the major
        // colour, the second in the standard colour.
        waitFor { Previews.frames(this).last().texts.size == 2 }
        assertEquals(listOf(0xff00ff93.toInt(), 0xff666666.toInt()), Previews.frames(this).last().texts.map { it.color })
    }
}
