/*
 * Abstract RecyclerView holder that gives subclasses a typed lookup of child views inside the item
 * view.
 */
package com.dorveria.transduck.common.view.viewholder;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected final <T extends View> T findView(@IdRes int id) {
        // T is inferred from the caller, so choosing the wrong type fails with a
        // ClassCastException at the assignment.
        return itemView.findViewById(id);
    }
}
