/*
 * Outcomes of one update attempt. Only Updated and Failed carry a value.
 */
package com.elnetra.swimai.hybrid

sealed interface WebUpdateResult {
    data object Disabled : WebUpdateResult
    data object AlreadyCurrent : WebUpdateResult
    data class Updated(val version: String) : WebUpdateResult
    data class Failed(val reason: String) : WebUpdateResult
}
