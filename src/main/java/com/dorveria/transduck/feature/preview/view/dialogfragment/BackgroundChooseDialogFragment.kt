/*
 * Bottom sheet for picking a preview background as either a color or a picture, with one tab for
 * each. The starting color and picture path come from the arguments and are kept twice: a working
 * copy that every BackgroundSetting seen on RxBus overwrites, and an initial copy used to restore
 * on cancel. Tab changes and bus events both push the selected tab and the working values into
 * BackgroundChooseAdapter. Cancel posts the initial value again and OK posts the working one, each
 * as a BackgroundSetting, before dismissing. On the picture tab, the new-background button asks
 * for storage permissions and then opens the image selector.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.Manifest
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.media.PermissionsRequestHelper
import com.dorveria.transduck.common.view.dialogfragment.GKDialogFragment
import com.dorveria.transduck.feature.imageviewer.view.dialogfragment.ImageSelectorDialogFragment
import com.dorveria.transduck.feature.preview.event.BackgroundSetting
import com.dorveria.transduck.feature.preview.view.adapter.BackgroundChooseAdapter

class BackgroundChooseDialogFragment : GKDialogFragment() {

    companion object {

        private const val ARG_BACKGROUND_COLOR_STRING = "background_color_string"
        private const val ARG_BACKGROUND_PICTURE_PATH = "background_picture_path"
        /**
         * Tab titles in tab order: index 0 is the color tab and index 1 the picture tab, and
         * positionTabSelected and the adapter use these same indices.
         */
        private val TABS = arrayOf("背景色", "图片")

        /**
         * Either argument may be null; a non-null color string makes the dialog open on the color
         * tab and wins over the path on cancel.
         */
        fun newInstance(backgroundColorString: String?, backgroundPicturePath: String?): BackgroundChooseDialogFragment {
            val bundle = Bundle()
            bundle.putString(ARG_BACKGROUND_COLOR_STRING, backgroundColorString)
            bundle.putString(ARG_BACKGROUND_PICTURE_PATH, backgroundPicturePath)
            val fragment = BackgroundChooseDialogFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Taken from the arguments and never changed afterwards, so cancel can post back exactly what
     * the dialog opened with.
     */
    private var initBackgroundColorString: String? = null
    private var initBackgroundPicturePath: String? = null
    /**
     * Working selection, overwritten as a pair by each BackgroundSetting received, so a setting
     * that carries only one of them clears the other.
     */
    private var backgroundColorString: String? = null
    private var backgroundPicturePath: String? = null
    /**
     * Stays false until a received BackgroundSetting sets it, and only the OK button forwards it.
     */
    private var isLocalPicture = false

    private var text_view_cancel: TextView? = null
    private var text_view_ok: TextView? = null

    private var tab_layout: TabLayout? = null
    private var positionTabSelected = 0

    private var image_view_new_bg: ImageView? = null
    private var recycler_view: RecyclerView? = null
    private var adapter: BackgroundChooseAdapter? = null

    private val gkOnClickListener = object: GKOnClickListener() {
        override fun onViewClick(id: Int, view: View?) {
            when (id) {
                R.id.text_view_cancel -> {
                    // Color takes precedence: when the dialog opened with a color, the initial
                    // path is dropped even if one was also given; otherwise the initial path,
                    // possibly null, is posted.
                    if (initBackgroundColorString != null) {
                        RxBus.post(BackgroundSetting(backgroundColorString = initBackgroundColorString))
                    } else {
                        RxBus.post(BackgroundSetting(backgroundPicturePath = initBackgroundPicturePath))
                    }
                    dismissAllowingStateLoss()
                }

                R.id.text_view_ok -> {
                    // Same precedence on confirm; with both null a setting carrying a null picture
                    // path is posted. A picture from the device stays marked local.
                    if (backgroundColorString != null) {
                        RxBus.post(BackgroundSetting(backgroundColorString = backgroundColorString))
                    } else {
                        RxBus.post(BackgroundSetting(isLocalPicture, backgroundPicturePath = backgroundPicturePath))
                    }
                    dismissAllowingStateLoss()
                }

                R.id.image_view_new_bg -> {
                    // On the picture tab this button opens the image selector after a permission
                    // check.
                    if (tab_layout != null) {
                        if (tab_layout?.selectedTabPosition == 0) {
                            showShortToast("TODO - choose color")
                        } else {
                            goToImageSelector()
                        }
                    }
                }
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        val arguments = getArguments()
        // Both stay null when no arguments were set.
        initBackgroundColorString = arguments?.getString(ARG_BACKGROUND_COLOR_STRING)
        initBackgroundPicturePath = arguments?.getString(ARG_BACKGROUND_PICTURE_PATH)
        // The working copy starts equal to the initial one, so pressing OK without changes posts
        // the opening value again.
        backgroundColorString = initBackgroundColorString
        backgroundPicturePath = initBackgroundPicturePath
    }

    override fun initSubscription() {
        super.initSubscription()
        // Every BackgroundSetting posted on RxBus lands here, including the ones this dialog posts
        // from its own buttons.
        addSubscription(bindFragment(RxBus.toObservable(BackgroundSetting::class.java))
                .subscribe(
                        { backgroundSetting: BackgroundSetting ->
                            backgroundColorString = backgroundSetting.backgroundColorString
                            backgroundPicturePath = backgroundSetting.backgroundPicturePath
                            isLocalPicture = backgroundSetting.isLocalPicture
                            // Refreshes the list with the new selection; skipped while the view is
                            // not built.
                            updateRecyclerView()
                        },
                        { throwable: Throwable? ->
                            IgnoreThrowableAction()
                        }
                )
        )
    }

    override fun initView(bundle: Bundle?) {
        text_view_cancel = findViewById(R.id.text_view_cancel)
        text_view_cancel?.setOnClickListener(gkOnClickListener)
        text_view_ok = findViewById(R.id.text_view_ok)
        text_view_ok?.setOnClickListener(gkOnClickListener)
        image_view_new_bg = findViewById(R.id.image_view_new_bg)
        image_view_new_bg?.setOnClickListener(gkOnClickListener)
        // initTabLayout must run first because it sets positionTabSelected, which initRecyclerView
        // passes to the adapter.
        initTabLayout()
        initRecyclerView()
    }

    private fun initTabLayout() {
        tab_layout = findViewById(R.id.tab_layout)
        tab_layout?.let { tabLayout: TabLayout ->
            for (tabText: String in TABS) {
                val tab = tabLayout.newTab()
                tab.setCustomView(R.layout.item_tab_background)
                tab.customView?.findViewById<TextView>(R.id.text_view_text)?.text = tabText
                tabLayout.addTab(tab)
            }
        }
        // A null initial color opens the picture tab (1); any color string, even alongside a
        // picture path, opens the color tab (0).
        positionTabSelected = if (initBackgroundColorString == null) 1 else 0
        val tab = tab_layout?.getTabAt(positionTabSelected)
        tab?.select()
        // The listener is attached only afterwards, so the initial select() does not call it, and
        // the typeface and button are therefore updated here by hand.
        updateTab()
        tab_layout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            @SensorsDataInstrumented
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to the color tab.
                positionTabSelected = tab?.position ?: 0
                updateTab()
                updateRecyclerView()
                SensorsDataAutoTrackHelper.trackTabLayoutSelected(this, tab)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) { }
            override fun onTabReselected(tab: TabLayout.Tab?) { }
        })
    }

    private fun updateTab() {
        updateTabTypeface()
        updateNewButton()
    }

    private fun updateTabTypeface() {
        for (i in 0..TABS.size-1) {
            val tab = tab_layout?.getTabAt(i)
            val customView: View? = tab?.customView
            // Only the selected index gets a bold span and a visible indicator; the others are
            // reset to normal text and a gone indicator, so switching tabs needs no record of the
            // previous one.
            val isSelected = i == positionTabSelected
            customView?.findViewById<TextView>(R.id.text_view_text)?.let {
                val text = SpannableString(TABS[i])
                text.setSpan(StyleSpan(if (isSelected) Typeface.BOLD else Typeface.NORMAL), 0, TABS[i].length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                it.text = text
            }
            customView?.findViewById<View>(R.id.view_indicator)?.visibility = if (isSelected) View.VISIBLE else View.GONE
        }
    }

    private fun updateNewButton() {
        // The new-background button is shown only on the picture tab.
        image_view_new_bg?.visibility = if (positionTabSelected == 0) View.GONE else View.VISIBLE
    }

    private fun initRecyclerView() {
        recycler_view = findViewById(R.id.recycler_view)
        // Built once with the state at view creation; later changes reach it through
        // adapter.update in updateRecyclerView.
        adapter = BackgroundChooseAdapter(positionTabSelected, backgroundColorString, backgroundPicturePath)
        recycler_view?.setAdapter(adapter)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Done in onStart, once the dialog's window exists: full width, content height, pinned
            // to the bottom, no background dim and a custom enter and exit animation.
            dialog.window?.run {
                val attributes = attributes
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes.dimAmount = 0.0F
                setAttributes(attributes)
                setGravity(Gravity.BOTTOM)
                setWindowAnimations(R.style.background_choose_dialog_fragment)
            }
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.dialog_fragment_background_choose
    }

    private fun updateRecyclerView() {
        // recycler_view is null before initView and after clearView, so bus events arriving at
        // those times do not reach the adapter.
        if (recycler_view != null) {
            adapter?.update(positionTabSelected, backgroundColorString, backgroundPicturePath)
        }
    }

    override fun clearView() {
        super.clearView()
        text_view_ok = null
        text_view_cancel = null
        tab_layout = null
        recycler_view = null
    }

    private fun goToImageSelector() {
        // Both storage permissions are requested together, and the subscription is added to the
        // fragment's list like the bus one. A refusal and an error in the request show the same
        // toast; only a grant opens the image selector.
        addSubscription(PermissionsRequestHelper.requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(
                        { granted ->
                            if (granted) {
                                ImageSelectorDialogFragment.create().show()
                            } else {
                                showShortToast("未授予相关权限")
                            }
                        },
                        { throwable: Throwable? ->
                            showShortToast("未授予相关权限")
                        }
                ))
    }

}
