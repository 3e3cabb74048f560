/*
 * Hosts the app's fragments in a primary container and a secondary container drawn over it,
 * returning both container ids to GKActivity's hooks. onPrepare sets up screen metrics and an
 * analytics provider that reports the visible fragment's page name. setupViews places the home
 * page and, on a first login, the audio recording screen. onBackPressed passes the back key
 * through the top fragment, then the primary fragment's handler, then the back stack. onDestroy
 * drops the provider, which holds this activity.
 */
package com.dorveria.transduck.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.dorveria.third.sensorsanalytics.SensorsTracker
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.common.constants.AppConstants
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.view.activity.GKActivity
import com.dorveria.transduck.common.view.listener.DragTouchListener
import com.dorveria.transduck.common.view.util.ClickThrottle
import com.dorveria.transduck.common.view.util.KeyboardUtils
import com.dorveria.transduck.common.view.util.ScreenMetrics
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.debug.view.fragment.DevelopHelperFragment
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment

class MainActivity : GKActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun getPrimaryContainerId(): Int {
        return R.id.frame_layout_fragment
    }

    override fun getSecondaryContainerId(): Int {
        return R.id.frame_layout_top_fragment
    }

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        initSystemUi()
    }

    private fun initSystemUi() {
        ScreenMetrics.init(this)
        setupAnalyticsPageName()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragments and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            replacePrimaryFragment(TempHomePageFragment.newInstance())
            // The preference defaults to true, so the recording screen also opens when the key has
            // never been written.
            val isFirstLogin = PrefsHelper.getBoolean("IS_FIRST_LOGIN", true)
            if (isFirstLogin) {
                AudioRecordFragment.newInstance(true, false).show()
            }
        }
        setupDevelopHelperEntrance()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDevelopHelperEntrance() {
        // The draggable entrance is shown only when the configured access token equals this test
        // value; otherwise the view keeps its layout visibility.
        if ("QDDEV_TEST" == AppConstants.accessToken) {
            val developHelperView = findViewById<TextView>(R.id.text_view_develop_helper_entrance)
            developHelperView.visibility = View.VISIBLE
            developHelperView.setOnTouchListener(DragTouchListener())
            developHelperView.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(viewId: Int, v: View) {
                    if (supportFragmentManager.findFragmentById(primaryContainerId) !is DevelopHelperFragment) {
                        DevelopHelperFragment.newInstance().show()
                    }
                }
            })
        }
    }

    override fun onBackPressed() {
        // When ClickThrottle refuses the press, it is swallowed before any fragment sees it.
        if (!ClickThrottle.allow()) {
            return
        }
        // While a top fragment is showing, back sends the whole task to the background instead of
        // closing that fragment.
        if (secondaryFragment != null) {
            moveTaskToBack(true)
        } else {
            val fragment = primaryFragment
            // The primary fragment is asked first; if its handler returns true, the press is
            // consumed and the keyboard is left as it is.
            if (fragment is BackPressHandler && fragment.onBackPressed()) {
                return
            }
            // For example, with one back-stack entry, super pops it; with none, the task is moved
            // back rather than the activity being finished.
            if (backStackCount > 0) {
                super.onBackPressed()
            } else {
                moveTaskToBack(true)
            }
            KeyboardUtils.hideKeyboard(this@MainActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SensorsTracker.getInstance().flush(false)
        // The page-name provider holds this activity; it is let go with it.
        SensorsTracker.getInstance().registerDynamicSuperProperties(null)
    }

    private fun setupAnalyticsPageName() {
        SensorsTracker.getInstance().registerDynamicSuperProperties(object : SensorsTracker.DynamicPropertiesProvider {
            override fun getProperties(): HashMap<String, Any> {
                // SensorsTracker queries this provider, so it reads whichever fragments are
                // current at that moment, and the secondary fragment takes precedence over the
                // primary one.
                var currentFragment: Fragment? = null
                if (secondaryFragment != null) {
                    currentFragment = secondaryFragment
                } else if (primaryFragment != null) {
                    currentFragment = primaryFragment
                }

                var pageName: String? = null
                if (currentFragment is FDFragment) {
                    pageName = currentFragment.sA_APP_VIEW_SCREEN_HELPER.pageName
                }
                val properties = HashMap<String, Any>()
                // Falls back to a fixed label when the chosen fragment is not an FDFragment or has
                // no page name. For example, a non-FDFragment on top yields the label even if the
                // primary fragment has a name.
                properties["page_name"] = if (!pageName.isNullOrEmpty()) pageName else "未知"
                return properties
            }
        })
    }
}
