package com.dorveria.transduck.feature.preview.view.adapter

import android.support.v7.widget.RecyclerView
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.image.OptionChangeListener

/**
 * Option lists that must redraw when the chosen option changes.
 */
abstract class BaseOptionAdapter: RecyclerView.Adapter<BaseViewHolder>(), OptionChangeListener
