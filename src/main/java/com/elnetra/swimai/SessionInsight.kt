/*
 * Holds one session insight: a kind plus title, value and detail text.
 */
package com.elnetra.swimai

internal data class SessionInsight(
    val kind: SessionInsightKind,
    val title: String,
    val value: String,
    val detail: String,
)
