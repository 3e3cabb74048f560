/*
 * Starts the app as on its first run and checks which fragments it shows and the titles of the
 * home-page tabs.
 */
package com.dorveria.transduck

import android.support.design.widget.TabLayout
import android.widget.TextView
import com.dorveria.transduck.feature.audio.view.fragment.AudioRecordFragment
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestCase() {

    @Test
    fun firstStartShowsTheHomePageWithTheRecorderOverIt() {
        // firstStart = true stores IS_FIRST_LOGIN before MainActivity is built.
        startApp(firstStart = true)

        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments.any { it is TempHomePageFragment })
        // The recorder fragment is the last one added, so it sits above the home page.
        assertTrue(fragments.last() is AudioRecordFragment)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val titles = (0 until tabs.tabCount).map {
            // Each tab's title is in the text1 view of its custom view; a tab without one fails
            // the test through !!.
            tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(android.R.id.text1).text.toString()
        }
        assertEquals(listOf("全部", "已发布", "未发布"), titles)
    }
}
