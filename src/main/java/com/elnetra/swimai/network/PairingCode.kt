/*
 * Holds a pairing code together with the moment it expires, stored as a Long.
 */
package com.elnetra.swimai.network

data class PairingCode(val code: String, val expiresAt: Long)
