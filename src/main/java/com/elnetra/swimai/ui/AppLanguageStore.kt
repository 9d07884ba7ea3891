/*
 * Persists the chosen app language in private shared preferences and exposes it as a StateFlow,
 * with every stored or published value passed through AppLanguage.from first.
 */
package com.elnetra.swimai.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppLanguageStore private constructor(context: Context) {
  private val preferences = context.applicationContext.getSharedPreferences("swim-preferences", Context.MODE_PRIVATE)
  private val mutableLanguage = MutableStateFlow(AppLanguage.from(preferences.getString("language", null)))
  val language: StateFlow<AppLanguage> = mutableLanguage

  fun set(value: String) {
    val language = AppLanguage.from(value)
    preferences.edit().putString("language", language.wireValue).apply()
    mutableLanguage.value = language
  }

  companion object {
    /**
     * Each call builds a new store with its own flow, so calling set on one instance does not
     * update another instance's flow.
     */
    fun from(context: Context) = AppLanguageStore(context)
  }
}
