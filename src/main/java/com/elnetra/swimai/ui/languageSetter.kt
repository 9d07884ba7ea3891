package com.elnetra.swimai.ui

/**
 * Passes the raw string through with no check of its value.
 */
private fun languageSetter(store: AppLanguageStore): (String) -> Unit = { updated ->
    store.set(updated)
}
