/*
 * Maps page names in any case to HISTORY, TRENDS or PROFILE, and every other name, "detail"
 * included, gives null.
 */
package com.elnetra.swimai.hybrid

import com.elnetra.swimai.ui.AppDestination

import java.util.Locale

object WebBridgeDestination {
    fun parse(value: String): AppDestination? = when (value.lowercase(Locale.ROOT)) {
        "history" -> AppDestination.HISTORY
        "trends" -> AppDestination.TRENDS
        "profile" -> AppDestination.PROFILE
        else -> null
    }

}
