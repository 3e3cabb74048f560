package com.dorveria.transduck.common.constants

object AppConstants {

    private val DEBUG = true

    interface Codes {

        companion object CodeHolder {

            /**
             * The three codes are consecutive: codeOne, codeOne + 1 and codeOne + 2.
             */
            private var CODE_ONE = 0x6160

            private var CODE_TWO = CODE_ONE + 1

            private var CODE_THREE = CODE_TWO + 1

            val codeOne: Int
                get() = CODE_ONE

            val codeTwo: Int
                get() = CODE_TWO

            val codeThree: Int
                get() = CODE_THREE

            fun success() = codeOne

            fun failure() = codeTwo

            fun cancel() = codeThree
        }
    }

    @JvmStatic
    var baseUrl = ""

    var accessToken: String? = null
        private set
}
