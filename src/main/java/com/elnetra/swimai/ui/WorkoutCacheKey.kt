package com.elnetra.swimai.ui

import java.security.MessageDigest

internal object WorkoutCacheKey {
    // Cache key is the SHA-256 hex of the trimmed, lower-cased email.
    fun forEmail(email: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val value = email.trim().lowercase().toByteArray(Charsets.UTF_8)
        // The prefix versions the key; each digest byte becomes two hex digits, 64 in all.
        return "workouts-v1-" + digest.digest(value).joinToString("") { "%02x".format(it) }
    }
}
