/*
 * Lists the six metric categories that a session insight can describe.
 */
package com.elnetra.swimai

internal enum class SessionInsightKind {
    DISTANCE,
    DURATION,
    PACE,
    STROKES,
    SWOLF,
    HEART_RATE,
}
