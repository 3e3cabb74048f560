/*
 * Shows a SimpleWordDance's update date, summary and duration in a list row that has no title.
 * Tapping the row opens a PreviewProgressDialog for the dance, and every tap is reported to the
 * Sensors Data analytics helper.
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

class RecordViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private var dateView: TextView?
    private var summaryView: TextView?
    private var durationView: TextView?

    init {
        dateView = findView(R.id.tv_date)
        summaryView = findView(R.id.tv_summary)
        durationView = findView(R.id.tv_duration)
    }

    fun bind(dance: SimpleWordDance?) {
        // A null dance leaves the views and any earlier listener as they were.
        if (dance == null) {
            return
        }
        dateView?.text = dance.formattedUpdateDate
        summaryView?.text = dance.summary
        durationView?.text = dance.formattedDuration

        // Captured at bind time for the listener below.
        val id = dance.id
        itemView.setOnClickListener(object : View.OnClickListener {
            @SensorsDataInstrumented
            override fun onClick(view: View) {
                // With a null or empty id the tap opens nothing, yet it is still tracked.
                if (id != null && id.length > 0) {
                    PreviewProgressDialog.newInstance(id).show()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        })
    }
}
