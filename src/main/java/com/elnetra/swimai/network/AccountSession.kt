/*
 * Signed-in account data; userId defaults to empty and expiresAt to Long.MAX_VALUE.
 */
package com.elnetra.swimai.network

data class AccountSession(
    val accessToken: String,
    val email: String,
    val userId: String = "",
    val expiresAt: Long = Long.MAX_VALUE,
)
