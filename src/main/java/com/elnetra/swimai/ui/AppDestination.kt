/*
 * Lists three app destinations: history, trends and profile.
 */
package com.elnetra.swimai.ui

enum class AppDestination {
    HISTORY,
    TRENDS,
    PROFILE
}
