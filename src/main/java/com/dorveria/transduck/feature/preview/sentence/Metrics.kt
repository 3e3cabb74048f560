package com.dorveria.transduck.feature.preview.sentence

/**
 * Every field is mutable and defaults to zero.
 */
class Metrics(
        var width: Int = 0,
        var height: Int= 0,
        var offsetX: Int = 0,
        var offsetY: Int = 0,
        var rotation: Int = 0){
}
