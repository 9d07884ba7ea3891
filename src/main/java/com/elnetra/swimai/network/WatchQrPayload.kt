/*
 * Parses a scanned Watch pairing QR string into a challenge ID and secret. Any format error
 * becomes a failed Result instead of a thrown exception.
 */
package com.elnetra.swimai.network

import java.util.UUID

data class WatchQrPayload(
    val challengeId: String,
    val pairingSecret: String,
) {
    companion object {
        private const val PREFIX = "swimai-pair-v1"
        private val secretPattern = Regex("^[A-Za-z0-9_-]{43}$")

        fun parse(rawValue: String): Result<WatchQrPayload> = runCatching {
            val parts = rawValue.trim().split('|')
            require(parts.size == 3 && parts[0] == PREFIX) {
                "This is not a Swim AI Watch pairing QR code."
            }
            // A malformed ID makes UUID.fromString throw, which gives a failed Result; a valid ID
            // is kept in UUID's lowercase canonical form.
            val challengeId = UUID.fromString(parts[1]).toString()
            // The secret must be exactly 43 letters, digits, underscores or hyphens.
            require(secretPattern.matches(parts[2])) { "This Watch pairing QR code is invalid." }
            WatchQrPayload(challengeId = challengeId, pairingSecret = parts[2])
        }
    }
}
