/*
 * Pairs a privacy version with a terms version as one consent value.
 */
package com.elnetra.swimai.network

data class LegalConsent(
    val privacyVersion: String,
    val termsVersion: String,
)
