package com.elnetra.swimai.ui

/**
 * Every language other than EN gets the Chinese string.
 */
fun AppLanguage.text(zh: String, en: String) = if (this == AppLanguage.EN) en else zh

fun AppLanguage.userFacingError(value: String?, zhFallback: String, enFallback: String): String {
  // Null or blank input shows the fallback, and known error codes are looked up before raw text.
  val message = value?.takeIf { it.isNotBlank() } ?: return text(zhFallback, enFallback)
  ErrorCopy.messages[message]?.let { return text(it.first, it.second) }
  // Untranslated messages containing CJK ideographs fall back to English copy.
  return if (this == AppLanguage.EN && message.any { it.code in 0x4E00..0x9FFF }) {
    enFallback
  } else {
    message
  }
}
