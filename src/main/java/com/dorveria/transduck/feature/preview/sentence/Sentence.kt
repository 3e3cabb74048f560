/*
 * Models one timed text sentence whose start and end satisfy Timed, with major, error and rotation
 * details. It can be mapped by Gson and is Java-serializable. equals, hashCode and toString each
 * cover the same nine fields, the private isRotateSentence among them, so two separate objects
 * with matching fields are equal. text, end, isMajor and majorTextColor are mutable, so changing
 * them after a Sentence becomes a hash key changes its hash.
 */
package com.dorveria.transduck.feature.preview.sentence

import com.google.gson.annotations.SerializedName
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import java.io.Serializable

/**
 * Serializable, so changing a field changes its serialized form. The majorTextColor default is the
 * first entry of ColorAdapter.defaultColors.
 */
class Sentence(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("text")
        var text: String?,
        @SerializedName("start")
        override val start: Long,
        @SerializedName("end")
        override var end: Long,
        @SerializedName("is_major")
        var isMajor: Boolean = false,
        @SerializedName("major_text_color")
        var majorTextColor: String = ColorAdapter.defaultColors[0],
        @SerializedName("error_content")
        val errorContent: String? = null,
        @SerializedName("rotate_type")
        val rotateType: Int = 0,
        @SerializedName("is_rotate_sentence")
        private val isRotateSentence: Boolean = false

): Serializable, Timed {
        /**
         * Identity returns true at once, and any non-Sentence, including null, returns false
         * before fields are compared.
         */
        override fun equals(other: Any?): Boolean {
                if(this === other) return true
                if (other !is Sentence) return false

                // id, text and errorContent are nullable, and Kotlin's String?.equals treats two
                // nulls as equal, so a null id matches only another null id.
                return  (this.id.equals(other.id)) &&
                        (this.text.equals(other.text)) &&
                        (this.start.equals(other.start)) &&
                        (this.end.equals(other.end)) &&
                        (this.isMajor.equals(other.isMajor)) &&
                        (this.majorTextColor.equals(other.majorTextColor)) &&
                        (this.errorContent.equals(other.errorContent)) &&
                        (this.rotateType.equals(other.rotateType)) &&
                        (this.isRotateSentence.equals(other.isRotateSentence))
        }

        /**
         * Starts from 0 and folds each field with multiplier 31, in the same order equals compares
         * them, letting Int overflow wrap. Null fields hash through Kotlin's Any?.hashCode, which
         * gives 0, so this agrees with equals.
         */
        override fun hashCode(): Int {
                var hashcode: Int = 0
                hashcode = 31* hashcode + id.hashCode()
                hashcode = 31* hashcode + text.hashCode()
                hashcode = 31* hashcode + start.hashCode()
                hashcode = 31* hashcode + end.hashCode()
                // isMajor adds 1 or 0 and is multiplied by 31 four more times, so true contributes
                // 31^4 = 923521 before wrapping.
                hashcode = 31* hashcode + (if (isMajor) 1 else 0)
                hashcode = 31* hashcode + majorTextColor.hashCode()
                hashcode = 31* hashcode + errorContent.hashCode()
                hashcode = 31* hashcode + rotateType.hashCode()
                hashcode = 31* hashcode + (if (isRotateSentence) 1 else 0)
                return hashcode
        }

        /**
         * Prints every field that equals compares, including the private isRotateSentence.
         */
        override fun toString(): String{
                return "Sentence(id=${this.id}, text=${this.text}, " +
                        "start=${this.start}, end=${this.end}, " +
                        "isMajor=${this.isMajor}, majorTextColor=${this.majorTextColor}, " +
                        "errorContent=${this.errorContent}, rotateType=${this.rotateType}, " +
                        "isRotateSentence=${this.isRotateSentence})"
        }
}
