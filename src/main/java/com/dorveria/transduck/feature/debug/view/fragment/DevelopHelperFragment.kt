/*
 * Sets the title and shows AppConstants.baseUrl in a text view of the fragment's layout when the
 * view is set up.
 */
package com.dorveria.transduck.feature.debug.view.fragment

import android.os.Bundle
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.constants.AppConstants
import com.dorveria.transduck.common.view.fragment.FDFragment

/**
 * The developer's screen behind MainActivity's hidden entrance: shows which backend the app uses.
 */
class DevelopHelperFragment : FDFragment() {

    override fun getViewLayoutId() = R.layout.fragment_develop_helper

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setTitle("Develop")
        // Read once while the view is built; a later change to baseUrl shows only when the view is
        // built again.
        findViewById<TextView>(R.id.text_view_base_url).text = AppConstants.baseUrl
    }

    companion object {
        @JvmStatic
        fun newInstance() = DevelopHelperFragment()
    }
}
