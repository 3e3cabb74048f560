package com.dorveria.transduck.feature.audio.util

/**
 * Holds no members, so it only serves as a name under this package.
 */
class AudioConstants
