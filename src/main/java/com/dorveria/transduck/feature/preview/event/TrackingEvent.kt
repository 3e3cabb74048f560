/*
 * Describes a tracking event by type and typeface alias, with an optional error message mapped
 * under error_msg.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class TrackingEvent 
constructor(
        @SerializedName("event_type")
        val eventType: String,
        @SerializedName("typeface_alias")
        val typefaceAlias:String ) {

        companion object

        @SerializedName("error_msg")
        var errorMsg: String? = null
                // The private setter means errorMsg is set only by the three-argument constructor,
                // and the two-argument one leaves it null.
                private set

        constructor(
                eventType: String,
                typefaceAlias:String,
                errorMsg: String?) : this(eventType, typefaceAlias){
                this.errorMsg = errorMsg
        }
}
