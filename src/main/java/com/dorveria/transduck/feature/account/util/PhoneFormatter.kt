package com.dorveria.transduck.feature.account.util

/**
 * Masks a mainland mobile number for display: "13812341234" becomes "138****1234".
 */
object PhoneFormatter {

    private val MOBILE = Regex("\\d{11}")

    /**
     * Null unless the trimmed input is exactly 11 digits.
     */
    @JvmStatic
    fun format(phone: String?): String? {
        val digits = phone?.trim() ?: return null
        if (!MOBILE.matches(digits)) {
            return null
        }
        // Of the 11 digits, indices 0–2 and 7–10 stay, and the middle four become stars.
        return digits.substring(0, 3) + "****" + digits.substring(7)
    }
}
