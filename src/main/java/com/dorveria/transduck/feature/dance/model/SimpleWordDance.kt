/*
 * Keeps a fixed nullable id while every other field is mutable and defaults to null.
 */
package com.dorveria.transduck.feature.dance.model

data class SimpleWordDance(
    val id: String?,
    var title: String? = null,
    var summary: String? = null,
    var isPublished: Boolean? = null,
    var formattedDuration: String? = null,
    var formattedUpdateDate: String? = null
)
