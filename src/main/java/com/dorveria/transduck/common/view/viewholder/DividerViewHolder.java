/*
 * Holds a row's divider view, found once at construction, and lets the adapter change its
 * background drawable.
 */
package com.dorveria.transduck.common.view.viewholder;

import android.support.annotation.DrawableRes;
import android.view.View;

import com.dorveria.transduck.R;

public final class DividerViewHolder extends BaseViewHolder {

    private View divider;

    public DividerViewHolder(View itemView) {
        super(itemView);

        // Looked up once here, so setDividerBackground does no search on each bind; the item
        // layout must contain view_divider.
        divider = findView(R.id.view_divider);
    }

    public void setDividerBackground(@DrawableRes int dividerBackground) {
        divider.setBackgroundResource(dividerBackground);
    }
}
