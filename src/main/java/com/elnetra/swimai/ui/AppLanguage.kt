package com.elnetra.swimai.ui

enum class AppLanguage(
    val wireValue: String
) {
    ZH_CN(wireValue = "zh-CN"),
    EN(wireValue = "en");

    companion object {
        /**
         * Only "en", in any case, gives EN. Null, "en-US" or anything else falls back to ZH_CN.
         */
        fun from(value: String?): AppLanguage = when {
            value.equals("en", ignoreCase = true) -> EN
            else -> ZH_CN
        }
    }
}
