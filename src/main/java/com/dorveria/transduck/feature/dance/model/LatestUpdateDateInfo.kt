/*
 * Pairs a nullable java.util.Date with a separate nullable string; either may be absent.
 */
package com.dorveria.transduck.feature.dance.model

import java.util.Date

data class LatestUpdateDateInfo(
    val updateDate: Date?,
    val updateDateMicroSeconds: String?
)
