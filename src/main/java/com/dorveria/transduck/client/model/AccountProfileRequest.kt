package com.dorveria.transduck.client.model

/**
 * The settings screens' name for [ProfileUpdateRequest].
 */
typealias AccountProfileRequest = ProfileUpdateRequest
