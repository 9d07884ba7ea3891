/*
 * Picks one of two languages and selects Chinese or English copy, including for error messages.
 */
package com.elnetra.swimai.ui

enum class AppLanguage(
    val wireValue: String
) {
    ZH_CN(wireValue = "zh-CN"),
    EN(wireValue = "en");

    companion object {
        /**
         * Only "en", in any letter case, gives EN. Null or any other value falls back to ZH_CN.
         */
        fun from(value: String?): AppLanguage = when {
            value.equals("en", ignoreCase = true) -> EN
            else -> ZH_CN
        }
    }
}

fun text(language: AppLanguage, zh: String, en: String) = if (language == AppLanguage.EN) en else zh

fun userFacingError(language: AppLanguage, value: String?, zhFallback: String, enFallback: String): String {
  // A null or blank message uses the fallback pair. A message found in ErrorCopy.messages shows
  // its translated pair. Any other message passes through, except in the CJK case below.
  val message = value?.takeIf { it.isNotBlank() } ?: return text(language, zhFallback, enFallback)
  ErrorCopy.messages[message]?.let { return text(language, it.first, it.second) }
  // Untranslated messages containing CJK ideographs fall back to English copy.
  return if (language == AppLanguage.EN && message.any { it.code in 0x4E00..0x9FFF }) {
    enFallback
  } else {
    message
  }
}
