/*
 * Defines the backend contract the app uses for accounts, legal documents, feedback, watch pairing
 * and workout data. Only register, login and the pairing and workout methods must be implemented.
 * Every other method has a default body that throws SwimApiException, returns null, false or an
 * empty list, or forwards to a simpler method. An implementation can therefore override just what
 * its backend supports. Authenticated calls receive the access token as a parameter on each call
 * instead of reading shared state.
 */
package com.elnetra.swimai.network

interface SwimApi {
    suspend fun register(email: String, password: String): AccountSession
    suspend fun login(email: String, password: String): AccountSession
    /**
     * The default returns an AccountSecurityCapabilities built with its own constructor defaults.
     */
    suspend fun accountSecurityCapabilities(): AccountSecurityCapabilities = AccountSecurityCapabilities()
    suspend fun requestPasswordReset(email: String) { throw SwimApiException("密码找回暂不可用") }
    /**
     * The default drops the language and calls requestPasswordReset, so it throws unless one of
     * the two is overridden.
     */
    suspend fun requestPasswordResetLocalized(email: String, language: String) { requestPasswordReset(email) }
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String) { throw SwimApiException("密码找回暂不可用") }
    suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) { throw SwimApiException("修改密码暂不可用") }
    suspend fun deleteAccount(accessToken: String, password: String) { throw SwimApiException("账号注销暂不可用") }
    /**
     * The default ignores the consent and falls back to plain register.
     */
    suspend fun registerWithConsent(email: String, password: String, consent: LegalConsent): AccountSession = register(email, password)
    /**
     * The errorCode equals the message, so presentationError returns the REGISTRATION_UNAVAILABLE
     * code.
     */
    suspend fun requestRegistrationCode(email: String, language: String) { throw SwimApiException("REGISTRATION_UNAVAILABLE", errorCode = "REGISTRATION_UNAVAILABLE") }
    suspend fun registerVerified(email: String, password: String, code: String, consent: LegalConsent): AccountSession { throw SwimApiException("REGISTRATION_UNAVAILABLE", errorCode = "REGISTRATION_UNAVAILABLE") }
    /**
     * Null means no documents are available; the language defaults to zh-CN.
     */
    suspend fun legalDocuments(language: String = "zh-CN"): LegalDocuments? = null
    /**
     * Returns false by default, matching submitFeedback, which throws unless overridden.
     */
    suspend fun feedbackAvailable(): Boolean = false
    suspend fun submitFeedback(accessToken: String, id: String, message: String, appVersion: String): FeedbackReceipt { throw SwimApiException("反馈暂不可用") }
    /**
     * Returns an empty list by default rather than throwing.
     */
    suspend fun listFeedback(accessToken: String): List<FeedbackReceipt> = emptyList()
    suspend fun generatePairingCode(accessToken: String): PairingCode
    suspend fun getWatchPairingStatus(accessToken: String): WatchPairingStatus
    suspend fun unpairWatch(accessToken: String)
    suspend fun claimWatchQrPairing(accessToken: String, payload: WatchQrPayload)
    suspend fun listWorkouts(accessToken: String): List<WorkoutSummary>
    suspend fun getWorkoutReport(accessToken: String, workoutId: String): WorkoutReport
}
