package com.dorveria.transduck.preview

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.PreviewStyle
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.view.fragment.TextSentenceFragment
import com.dorveria.transduck.record.allowRequestedPermissions
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The sentence editor's pages as a user drives them, for the preview tests. */
object Editor {

    /** Four sentences with a time gap after each, so enter can add sentences. */
    fun sentences() = arrayListOf(
        Sentence("s1", "第一句", 0, 900), Sentence("s2", "第二句", 1000, 1900),
        Sentence("s3", "第三句", 2000, 2900), Sentence("s4", "第四句", 3000, 3900))

    /** Opens the text page through its factory on top of the running app; saves land in [saved]. */
    fun openTextPage(test: AppTestCase, saved: MutableList<PreviewStyle>) {
        test.startApp()
        // Subscribed after startApp, so only styles the page saves are collected.
        RxBus.toObservable(PreviewStyle::class.java).subscribe { saved.add(it) }
        TextSentenceFragment.newInstance("work-1", "#181818", null, null, sentences(), "tehei", "#ffffff", null).show()
        // The list binds after the page is on top, so the wait covers both.
        test.waitFor { test.topFragment() is TextSentenceFragment && rows(test).isNotEmpty() }
    }

    /** The rows of the list on the page on top. */
    fun rows(test: AppTestCase): List<View> {
        val list = test.topFragment().view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        // Only rows with a bound view holder are returned; rows away from the screen are left out,
        // so the list can be shorter than the item count.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** A gallery app on the device, as Robolectric has none. */
    fun installGallery(activity: Activity) {
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        val pm = shadowOf(activity.packageManager)
        pm.addActivityIfNotPresent(gallery)
        pm.addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // The gallery must declare an image type to resolve the app's content request for
            // images.
            addDataType("image/*")
        })
    }

    /** The user allows the storage permissions, picks a picture in the gallery and crops it to [width] x [height]. */
    fun pickPicture(test: AppTestCase, width: Int, height: Int) {
        val activity = test.activity
        // The app starts the gallery only after the permissions are granted, hence the idle after
        // allowing them.
        test.allowRequestedPermissions()
        test.idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picked image is twice the crop size each way, e.g. 64 x 64 crop from 128 x 128.
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(image(width * 2, height * 2)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        test.idle()
        crop(test, width, height)
        test.idle()
    }

    /** uCrop was started: the user crops to [width] x [height], uCrop writes the result to its output and returns it; the bytes written. */
    fun crop(test: AppTestCase, width: Int, height: Int): ByteArray {
        val activity = test.activity
        val crop = shadowOf(activity).nextStartedActivityForResult
        // Checks by class name that the activity started was uCrop's.
        assertEquals(UCrop::class.java.`package`!!.name + ".UCropActivity", crop.intent.component!!.className)
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        val bytes = image(width, height)
        // Written where the app asked uCrop to put the result, so the app reads these bytes as the
        // crop.
        File(output.path!!).writeBytes(bytes)
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        return bytes
    }

    fun image(width: Int, height: Int): ByteArray {
        // TYPE_INT_RGB pixels start at zero, so the image is all black.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
