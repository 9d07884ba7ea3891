/*
 * Bundles the privacy and terms documents with operator and contact details.
 */
package com.elnetra.swimai.network

data class LegalDocuments(
    val privacy: LegalDocument,
    val terms: LegalDocument,
    val operator: String,
    val contactEmail: String,
) {
    /**
     * Rebuilt on every read, so it always carries both documents' current versions.
     */
    val consent: LegalConsent
        get() = LegalConsent(privacy.version, terms.version)
}
