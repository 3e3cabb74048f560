/*
 * Shows the device's JPEG and PNG images in a full-width dialog anchored to the bottom of the
 * screen. initView builds the adapter over imageList. About 200 ms after each onResume, a
 * MediaStore CursorLoader starts. onLoadFinished refills that same list from the cursor, switches
 * the empty text and refreshes the adapter. clearView drops the view references and clearData
 * empties the list. A result that arrives after clearView still fills the list, but there is no
 * adapter refresh or empty-text change, because those calls are null-safe.
 */
package com.dorveria.transduck.feature.imageviewer.view.dialogfragment

import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.view.dialogfragment.GKDialogFragment
import com.dorveria.transduck.feature.imageviewer.view.adapter.ImageSelectorAdapter
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action1

/**
 * 描述 :背景列表 本地选择
 */
class ImageSelectorDialogFragment : GKDialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {


    private var text_view_title: TextView? = null
    private var recycler_view: RecyclerView? = null
    private var text_view_empty: TextView? = null
    private var adapter: ImageSelectorAdapter? = null

    /**
     * The adapter gets this instance in initView. After that the list is only cleared and
     * refilled, never reassigned, and adapter.refresh() follows each change.
     */
    private val imageList = ArrayList<String>()
    override fun initView(savedInstanceState: Bundle?) {
        text_view_title = findViewById(R.id.text_view_title)
        recycler_view = findViewById(R.id.recycler_view)
        text_view_empty = findViewById(R.id.text_view_empty)
        adapter = ImageSelectorAdapter(imageList)
        recycler_view?.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        if (window != null) {
            //设置dialogfragment 宽度占满屏幕
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Zero dim keeps the screen behind the dialog fully visible.
            layoutParams.dimAmount = 0.0f
            window.attributes = layoutParams
            //设置dialogfragment底部
            window.setGravity(Gravity.BOTTOM)
            //添加动画
            window.setWindowAnimations(R.style.background_choose_dialog_fragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // initLoader with an id that already has a loader reuses that loader and delivers its last
        // result again. Repeated resumes therefore do not start a new query after the first one.
        addSubscription(bindFragment(Observable.timer(200, TimeUnit.MILLISECONDS)).subscribe(Action1<Long> {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
        }, Action1<Throwable> { IgnoreThrowableAction() }))
    }

    override fun clearView() {
        super.clearView()
        text_view_title = null
        recycler_view = null
        text_view_empty = null
    }

    override fun clearData() {
        super.clearData()
        imageList.clear()
    }

    /**
     * LOADER_ID only has to be unique within this fragment's LoaderManager.
     */
    companion object {
        private const val LOADER_ID = 1

        fun create(): ImageSelectorDialogFragment {
            return ImageSelectorDialogFragment()
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // Each "?" is bound in order to one of the two selectionArgs, so only rows whose mime type
        // is JPEG or PNG match.
        val selection = "mime_type =? or mime_type =?"
        val selectionArgs = arrayOf("image/jpeg", "image/png")
        // Sorting by date_added descending puts the newest images first in the list. The context!!
        // fails if the fragment is detached when the loader is created.
        return CursorLoader(context!!, imageUri, projection, selection, selectionArgs, "date_added DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // moveToFirst returns false for a cursor with no rows, so an empty query takes the else
        // branch and shows the empty text.
        if (cursor != null && cursor.moveToFirst()) {
            imageList.clear()
            do {
                // DATA is the only column in the projection, and its value is the file path of the
                // image.
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val imagePath = cursor.getString(index)
                // Rows with a null path are skipped, so the list can be shorter than the cursor.
                imagePath?.let{imageList.add(imagePath)}
            } while (cursor.moveToNext())
            text_view_empty?.visibility = View.GONE
        } else {
            text_view_empty?.visibility = View.VISIBLE
        }
        adapter?.refresh()
    }

    /**
     * The cursor is about to become invalid, so the list built from it is emptied and the adapter
     * is refreshed.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        imageList.clear()
        adapter?.refresh()
    }

    override fun getViewLayoutId(): Int {
        return R.layout.dialog_fragment_image_selector
    }


}
