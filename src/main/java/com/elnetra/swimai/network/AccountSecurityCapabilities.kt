/*
 * Flags for available account security actions; every flag defaults to false.
 */
package com.elnetra.swimai.network

data class AccountSecurityCapabilities(
    val passwordRecovery: Boolean = false,
    val passwordChange: Boolean = false,
    val accountDeletion: Boolean = false,
)
