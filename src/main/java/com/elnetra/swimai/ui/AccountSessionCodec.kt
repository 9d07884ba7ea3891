/*
 * Turns an account session into UTF-8 JSON bytes and back. Decoding returns null instead of
 * throwing when the stored bytes are unusable.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import org.json.JSONObject

object AccountSessionCodec {
    fun encode(session: AccountSession): ByteArray = JSONObject()
        .put("accessToken", session.accessToken)
        .put("email", session.email)
        .put("userId", session.userId)
        .put("expiresAt", session.expiresAt)
        .toString()
        .toByteArray(Charsets.UTF_8)

    /**
     * A missing token or email makes getString throw, and runCatching turns that into null. A
     * blank token or email returns null directly. A missing userId becomes empty, and a missing
     * expiresAt becomes Long.MAX_VALUE.
     */
    fun decode(bytes: ByteArray): AccountSession? = runCatching {
        val objectValue = JSONObject(bytes.toString(Charsets.UTF_8))
        val accessToken = objectValue.getString("accessToken")
        if (accessToken.isBlank()) return null
        val email = objectValue.getString("email")
        if (email.isBlank()) return null
        AccountSession(
            accessToken = accessToken,
            email = email,
            userId = objectValue.optString("userId", ""),
            expiresAt = objectValue.optLong("expiresAt", Long.MAX_VALUE)
        )
    }.getOrNull()
}
