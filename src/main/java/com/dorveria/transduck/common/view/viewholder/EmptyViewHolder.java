/*
 * Holder for an empty placeholder row that binds no data; the ViewGroup constructor inflates the
 * empty-item layout using the given parent.
 */
package com.dorveria.transduck.common.view.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.view.util.ViewInflater;

public final class EmptyViewHolder extends BaseViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    public EmptyViewHolder(ViewGroup parent) {
        this(ViewInflater.inflate(R.layout.item_gk_empty, parent));
    }
}
