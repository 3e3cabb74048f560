/*
 * Mutable group of five integer text measurements, each zero unless set.
 */
package com.dorveria.transduck.feature.preview.sentence

class Metrics(
        var orientation: Int = 0,
        var textSize: Int= 0,
        var lineHeight: Int = 0,
        var textWidth: Int = 0,
        var descent: Int = 0){
}
