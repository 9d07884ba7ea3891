/*
 * Matches a web bridge account action name in any letter case, and parse returns null for unknown
 * names.
 */
package com.elnetra.swimai.hybrid

enum class WebBridgeAccountAction {
    LOGIN;

    companion object {
        fun parse(value: String): WebBridgeAccountAction? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
