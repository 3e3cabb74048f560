package com.dorveria.transduck.feature.audio.util

/**
 * Posted on RxBus when a recording reaches its maximum length; holds no members.
 */
class MaxDurationReachedEvent
