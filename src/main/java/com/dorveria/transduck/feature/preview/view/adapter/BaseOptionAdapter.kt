package com.dorveria.transduck.feature.preview.view.adapter

import android.support.v7.widget.RecyclerView
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.image.FontChangeListener

/**
 * Option lists that must redraw when the chosen font setting changes.
 */
abstract class BaseOptionAdapter: RecyclerView.Adapter<BaseViewHolder>(), FontChangeListener
