/*
 * Builds one ColorAdapter per palette, seeded with the fragment's current colours, and listens on
 * RxBus for MajorColor picks. Each pick writes the colour back to the fragment, marks it in the
 * palette it came from, and then redraws the sentence list. The fragment's two colour fields are
 * the state that both palettes and the list share.
 */
package com.dorveria.transduck.feature.preview.view.helper

import android.support.v7.widget.RecyclerView
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.MajorColor
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import com.dorveria.transduck.feature.preview.view.fragment.TextColorSentenceFragment

/**
 * The two palettes of the colour page: the standard colours and the major (highlight) colours. A
 * colour picked in either (MajorColor) becomes the page's colour and redraws the sentences.
 */
class ColorChooserHelper(private val fragment: TextColorSentenceFragment) {

    private var standardAdapter: ColorAdapter? = null
    private var majorAdapter: ColorAdapter? = null

    fun bindRecyclerViews(standardRecyclerView: RecyclerView, majorRecyclerView: RecyclerView) {
        // A fragment with no colour yet starts each palette on its first entry. Only the adapter
        // gets this fallback; the fragment's field stays null until a pick.
        val standard = fragment.textColorStandard ?: ColorAdapter.defaultColors[0]
        val major = fragment.textColorMajor ?: ColorAdapter.choiceColors[0]
        standardAdapter = ColorAdapter(false, standard)
        majorAdapter = ColorAdapter(true, major)
        standardRecyclerView.adapter = standardAdapter
        majorRecyclerView.adapter = majorAdapter
        fragment.addSubscription(fragment.bindFragment(RxBus.toObservable(MajorColor::class.java))
                .subscribe({ event ->
                    if (event.isMajor) {
                        fragment.textColorMajor = event.colorString
                        majorAdapter?.onOptionChanged(event.colorString)
                    } else {
                        fragment.textColorStandard = event.colorString
                        standardAdapter?.onOptionChanged(event.colorString)
                    }
                    // The redraw runs after the field is set, so the list reads the new colour.
                    fragment.updateRecyclerView()
                }, IgnoreThrowableAction()))
    }
}
