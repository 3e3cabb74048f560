/*
 * Fills a list row with a SimpleWordDance's update date, title, summary and duration. Tapping the
 * row opens a PreviewProgressDialog for that dance. Every tap is also reported to the Sensors Data
 * analytics helper.
 */
package com.dorveria.transduck.feature.account.view.viewholder

import android.view.View
import android.widget.TextView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.preview.view.dialogfragment.PreviewProgressDialog

class DetailViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private var dateView: TextView?
    private var titleView: TextView?
    private var summaryView: TextView?
    private var durationView: TextView?

    init {
        dateView = findView(R.id.tv_date)
        titleView = findView(R.id.tv_title)
        summaryView = findView(R.id.tv_summary)
        durationView = findView(R.id.tv_duration)
    }

    fun bind(dance: SimpleWordDance?) {
        // A null dance returns before any view or listener is touched.
        if (dance == null) {
            return
        }
        dateView?.text = dance.formattedUpdateDate
        titleView?.text = dance.title
        summaryView?.text = dance.summary
        durationView?.text = dance.formattedDuration

        // Copied into a local so the listener uses the id from this bind.
        val id = dance.id
        itemView.setOnClickListener(object : View.OnClickListener {
            @SensorsDataInstrumented
            override fun onClick(view: View) {
                // A null or empty id skips the dialog, but the tap is still tracked below.
                if (id != null && id.length > 0) {
                    PreviewProgressDialog.newInstance(id).show()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        })
    }
}
