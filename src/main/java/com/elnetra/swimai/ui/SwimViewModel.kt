/*
 * Holds the swim app's UI state in one StateFlow and drives it from auth, workout, report,
 * comparison, watch-pairing and account calls. A saved session is restored at construction with
 * its cached workouts, and a background refresh starts if it has not expired. Account work runs in
 * accountScope; invalidateAccountTasks bumps accountGeneration, cancels that scope and bumps the
 * report and comparison request ids, so results for an earlier account or selection are dropped.
 * Every network call goes through requestResult, which turns an HTTP 401 into a signed-out,
 * authenticationRequired state and a CancellationException.
 */
package com.elnetra.swimai.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnetra.swimai.BuildConfig
import com.elnetra.swimai.network.AccountSecurityCapabilities
import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.FeedbackReceipt
import com.elnetra.swimai.network.HttpSwimApi
import com.elnetra.swimai.network.LegalConsent
import com.elnetra.swimai.network.LegalDocuments
import com.elnetra.swimai.network.SwimApi
import com.elnetra.swimai.network.SwimApiException
import com.elnetra.swimai.network.WatchPairingStatus
import com.elnetra.swimai.network.WatchQrPayload
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary
import com.elnetra.swimai.network.presentationError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Stores default to the Empty* objects, and previewReports, when non-empty, switches on
 * previewMode and is served before any network or store lookup.
 */
class SwimViewModel(
    internal val api: SwimApi = HttpSwimApi(),
    private val sessionStore: AccountSessionStoring = EmptyAccountSessionStore,
    internal val workoutCacheStore: WorkoutCacheStoring = EmptyWorkoutCacheStore,
    internal val reportStore: WorkoutReportStoring = EmptyWorkoutReportStore,
    private val previewReports: List<WorkoutReport> = emptyList()
) : ViewModel() {
    private val savedSession = sessionStore.load()
    /**
     * A session whose expiresAt is at or before the current time is not restored, but it is still
     * kept below to rebuild the cache and to resume the page after a new login.
     */
    private val restoredSession = savedSession?.takeIf { it.expiresAt > System.currentTimeMillis() }
    /**
     * The snapshot is read even for an expired session, and allowLegacy lets a snapshot with a
     * blank owner id be kept; a snapshot owned by another user wipes both stores for that email.
     */
    private val restoredSnapshot = savedSession?.let { loadAccountSnapshot(it, allowLegacy = true) }
    /**
     * When the snapshot has no workouts, the workout list falls back to the preview reports'
     * workouts, so preview mode shows a list without any account.
     */
    internal val _state = MutableStateFlow(
        SwimUiState(
            session = restoredSession,
            previewMode = previewReports.isNotEmpty(),
            authenticationRequired = savedSession != null && restoredSession == null,
            workouts = restoredSnapshot?.workouts.orEmpty()
                .ifEmpty { previewReports.map { it.workout } },
            watchPairingStatus = restoredSnapshot?.watchPairingStatus,
            localSnapshotSavedAtEpochMs = restoredSnapshot?.savedAtEpochMs
        )
    )
    val state: StateFlow<SwimUiState> = _state.asStateFlow()

    private var authenticationJob: Job? = null
    /**
     * Captured before a request and compared after it; a change means signOut, a new login or a
     * 401 happened meanwhile and the result must be discarded.
     */
    private var accountGeneration = 0L
    /**
     * Rebuilt on every invalidation, so jobs launched here die together when the account changes.
     */
    private var accountScope = newAccountScope()
    private var workoutRefreshJob: Job? = null
    private var workoutReportJob: Job? = null
    private var workoutReportRequestId = 0L
    private var comparisonReportsJob: Job? = null
    private var comparisonRequestId = 0L
    private var watchPairingConfirmationJob: Job? = null
    /**
     * Non-null only while a saved or server-expired session awaits a fresh login; authenticate
     * uses it to decide whether to resume the page the user was on.
     */
    private var expiredSession = savedSession?.takeIf { restoredSession == null }

    init {
        if (restoredSession != null) {
            // Refresh in the background; only show loading when no cached workouts were restored.
            refreshWorkouts(showLoading = restoredSnapshot == null)
        }
    }

    fun authenticate(
        email: String,
        password: String,
        createAccount: Boolean,
        legalConsent: LegalConsent? = null,
        verificationCode: String? = null
    ): Job {
        // Only the newest authenticate call may finish; an earlier one in flight is cancelled.
        authenticationJob?.cancel()
        val generation = accountGeneration
        val currentState = state.value
        // The page to resume is captured before launching, and only while re-login is required, so
        // later navigation cannot change it.
        val resumePage = currentState.takeIf { it.authenticationRequired }
        val expired = expiredSession
        return viewModelScope.launch {
            _state.update { it.copy(isWorking = true, error = null) }
            try {
                val session = if (createAccount) {
                    // Use verified registration when a code is present, otherwise fall back.
                    if (legalConsent != null && verificationCode != null) {
                        api.registerVerified(email.trim(), password, verificationCode, legalConsent)
                    } else if (legalConsent != null) {
                        api.registerWithConsent(email.trim(), password, legalConsent)
                    } else {
                        api.register(email.trim(), password)
                    }
                } else {
                    api.login(email.trim(), password)
                }
                currentCoroutineContext().ensureActive()
                // signOut or a 401 during the request bumped the generation, so this session must
                // not overwrite the newer account state.
                if (generation != accountGeneration) return@launch
                // Cancels the previous account's jobs and makes their pending report and
                // comparison responses stale before the new session is stored.
                invalidateAccountTasks()
                sessionStore.save(session)
                // Legacy blank-owner snapshots are adopted only when the saved session had a
                // non-blank user id equal to the new one.
                val loadedSnapshot = loadAccountSnapshot(
                    session,
                    allowLegacy = savedSession?.userId?.isNotBlank() == true &&
                        savedSession.userId == session.userId
                )
                val shouldResume = expired?.let {
                    if (it.userId.isNotBlank() && session.userId.isNotBlank()) {
                        it.userId == session.userId
                    } else {
                        it.email.equals(session.email, ignoreCase = true)
                    }
                } == true
                // The whole state is replaced, so every field not listed here takes SwimUiState's
                // default, which drops the old error and any open report or comparison.
                _state.value = SwimUiState(
                    session = session,
                    workouts = loadedSnapshot?.workouts ?: emptyList(),
                    watchPairingStatus = loadedSnapshot?.watchPairingStatus,
                    localSnapshotSavedAtEpochMs = loadedSnapshot?.savedAtEpochMs,
                    destination = if (shouldResume) {
                        // A null destination in the captured page falls back to HISTORY.
                        resumePage?.destination ?: AppDestination.HISTORY
                    } else {
                        AppDestination.HISTORY
                    }
                )
                expiredSession = null
                refreshWorkouts(showLoading = false)
                // A comparison needs exactly two ids; otherwise the previously selected workout's
                // report, if any, is reopened with its return page.
                if (shouldResume && resumePage != null) {
                    if (resumePage.comparisonWorkoutIds.size == 2) {
                        openWorkoutComparison(
                            baseWorkoutId = resumePage.comparisonWorkoutIds[0],
                            compareWorkoutId = resumePage.comparisonWorkoutIds[1]
                        )
                    } else {
                        resumePage.selectedWorkout?.let {
                            openWorkoutReport(it, resumePage.detailReturnSecondaryPage)
                        }
                    }
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown before the error handling so a cancelled login never
                // shows an error.
                if (exception is CancellationException) throw exception
                currentCoroutineContext().ensureActive()
                // A stale login attempt leaves the newer account's error and working flag
                // untouched.
                if (generation != accountGeneration) return@launch
                _state.update {
                    it.copy(
                        isWorking = false,
                        error = exception.presentationError() ?: "无法登录，请重试。"
                    )
                }
            }
        }.also { authenticationJob = it }
    }

    /**
     * Does nothing without a session; a new call cancels any refresh still running.
     */
    fun refreshWorkouts(showLoading: Boolean = true) {
        val session = state.value.session ?: return
        workoutRefreshJob?.cancel()
        workoutRefreshJob = accountScope.launch {
            _state.update { it.copy(isWorking = showLoading, error = null) }
            // coroutineScope keeps isWorking set until the call and any child coroutines it starts
            // in this scope have finished; if cancelled, the flag is not cleared here.
            coroutineScope { refreshWorkoutsSync(this@SwimViewModel, session) }
            _state.update { it.copy(isWorking = false) }
        }
    }

    fun generatePairingCode() {
        val session = state.value.session ?: return
        accountScope.launch {
            _state.update { it.copy(isWorking = true, error = null) }
            // A 401 inside requestResult throws instead of reaching onFailure, so the expiry state
            // set there is what the user sees.
            requestResult { generatePairingCode(this@SwimViewModel, session) }
                .onSuccess { code ->
                    _state.update { it.copy(isWorking = false, pairingCode = code) }
                }
                .onFailure { exception ->
                    _state.update { it.copy(
                        isWorking = false,
                        error = exception.presentationError() ?: "Unable to create pairing code"
                    ) }
                }
        }
    }

    /**
     * Both early exits only set an error; no coroutine is launched for a missing session or a
     * payload WatchQrPayload.parse rejects.
     */
    fun claimWatchQrPairing(rawPayload: String) {
        val session = state.value.session
        if (session == null) {
            _state.update { it.copy(error = "请先登录，再扫描 Apple Watch 配对二维码。") }
            return
        }
        val payload = WatchQrPayload.parse(rawPayload).getOrElse {
            _state.update {
                it.copy(
                    error = "这不是有效的 Apple Watch 配对二维码。"
                )
            }
            return
        }
        accountScope.launch {
            // Cancelled inside the launched coroutine, so a confirmation poll from an earlier scan
            // stops before the new claim starts.
            watchPairingConfirmationJob?.cancel()
            _state.update {
                it.copy(
                    isWorking = true,
                    error = null,
                    watchPairingMessage = null,
                    isWatchPairingConfirming = true
                )
            }
            requestResult { claimWatchQrPairing(this@SwimViewModel, session, payload) }
                .onSuccess {
                    // The claim succeeded but is not yet seen as paired: the old status is cleared
                    // and isWatchPairingConfirming stays true while polling begins.
                    _state.update {
                        it.copy(
                            isWorking = false,
                            watchPairingMessage = WATCH_LINKING_STATUS,
                            watchPairingStatus = null,
                            isWatchPairingConfirming = true
                        )
                    }
                    confirmWatchPairing(session.accessToken)
                }
                .onFailure { exception ->
                    _state.update {
                        it.copy(
                            isWorking = false,
                            error = exception.presentationError() ?: "无法绑定 Apple Watch，请重新扫码。",
                            isWatchPairingConfirming = false
                        )
                    }
                }
        }
    }

    private fun confirmWatchPairing(accessToken: String) {
        watchPairingConfirmationJob?.cancel()
        watchPairingConfirmationJob = accountScope.launch {
            var status: WatchPairingStatus? = null
            // Up to 20 polls 3 seconds apart, so roughly 60 seconds; the delay comes first, so the
            // first check is 3 seconds after the claim.
            for (attempt in 0 until 20) {
                delay(3_000)
                // Failed polls become null through getOrNull and polling goes on; only a 401 ends
                // the loop early by throwing.
                val latest = requestResult { fetchWatchPairingStatus(this@SwimViewModel, accessToken) }.getOrNull()
                if (latest != null && latest.isPaired) {
                    status = latest
                    break
                }
            }
            if (status?.isPaired == true) {
                _state.update {
                    it.copy(
                        watchPairingStatus = status,
                        isWatchPairingConfirming = false,
                        watchPairingMessage = WATCH_LINKED_STATUS
                    )
                }
            } else {
                // Pairing was not confirmed in time; offer a retry if still waiting.
                _state.update {
                    // The retry message is shown only while still confirming, so an unpair or
                    // newer scan that cleared the flag is not overwritten.
                    if (it.isWatchPairingConfirming) {
                        it.copy(
                            isWatchPairingConfirming = false,
                            watchPairingMessage = WATCH_WAITING_RETRY_STATUS
                        )
                    } else it
                }
            }
        }
    }

    fun unpairWatch() {
        val session = state.value.session ?: return
        accountScope.launch {
            // Stops any pairing confirmation first so a late paired status cannot undo the unpair.
            watchPairingConfirmationJob?.cancel()
            _state.update {
                it.copy(
                    isWorking = true,
                    error = null,
                    watchPairingMessage = null,
                    isWatchPairingConfirming = false
                )
            }
            requestResult { unpairWatchRequest(this@SwimViewModel, session) }
                .onSuccess {
                    // The local status is set to unpaired directly rather than fetched from the
                    // server.
                    _state.update {
                        it.copy(
                            isWorking = false,
                            watchPairingStatus = WatchPairingStatus(isPaired = false),
                            watchPairingMessage = WATCH_UNLINKED_STATUS,
                            isWatchPairingConfirming = false
                        )
                    }
                }
                .onFailure { exception ->
                    _state.update {
                        it.copy(
                            isWorking = false,
                            error = exception.presentationError() ?: "无法解除 Apple Watch 配对，请重试。"
                        )
                    }
                }
        }
    }

    /**
     * Only sets the error text; the working and confirming flags are left as they are.
     */
    fun reportWatchQrScanFailure(message: String) {
        _state.update {
            it.copy(
                error = message
            )
        }
    }

    fun openWorkoutReport(workout: WorkoutSummary, returnSecondaryPage: String? = null) {
        // Preview reports are matched by workout id and win even when there is no session; their
        // return page is stored as given.
        previewReports.firstOrNull { it.workout.id == workout.id }?.let { report ->
            // Preview reports are shown directly without touching the report store.
            _state.update {
                it.copy(
                    selectedWorkout = workout,
                    report = report,
                    isReportLoading = false,
                    reportError = null,
                    h5SecondaryPage = null,
                    detailReturnSecondaryPage = returnSecondaryPage
                )
            }
            return
        }
        val session = state.value.session ?: return
        // Each open gets a new id, so a response from an earlier open or a closed report fails the
        // check below.
        val requestId = workoutReportRequestId + 1
        workoutReportRequestId = requestId
        workoutReportJob?.cancel()
        // A cached report is shown at once and the loading flag is raised only when there is no
        // cache; the fetch still runs to replace it.
        val cachedReport = reportStore.load(session.email, workout.id)
        _state.update {
            it.copy(
                selectedWorkout = workout,
                report = cachedReport,
                isReportLoading = cachedReport == null,
                reportError = null,
                h5SecondaryPage = null,
                detailReturnSecondaryPage = returnSecondaryPage
                    ?.lowercase()
                    ?.takeIf { page -> page in setOf("calendar", "month", "archive") }
            )
        }
        workoutReportJob = accountScope.launch {
            requestResult { fetchWorkoutReport(this@SwimViewModel, session, workout) }
                .onSuccess { report ->
                    if (requestId != workoutReportRequestId ||
                        state.value.selectedWorkout?.id != workout.id
                    ) return@onSuccess
                    // Saved only after the stale check, so a response for a superseded selection
                    // is neither cached nor shown.
                    reportStore.save(session.email, report)
                    _state.update {
                        it.copy(
                            report = report,
                            isReportLoading = false
                        )
                    }
                }
                .onFailure { exception ->
                    if (requestId != workoutReportRequestId ||
                        state.value.selectedWorkout?.id != workout.id
                    ) return@onFailure
                    _state.update {
                        it.copy(
                            isReportLoading = false,
                            reportError = exception.presentationError()
                                ?: "Unable to load training report"
                        )
                    }
                }
        }
    }

    fun closeWorkoutReport() {
        // Bumping the id makes a response that finishes before the cancel takes effect be ignored.
        workoutReportRequestId += 1
        workoutReportJob?.cancel()
        workoutReportJob = null
        _state.update {
            it.copy(
                selectedWorkout = null,
                report = null,
                isReportLoading = false,
                reportError = null,
                h5SecondaryPage = it.detailReturnSecondaryPage,
                detailReturnSecondaryPage = null
            )
        }
    }

    fun retryWorkoutReport() {
        val current = state.value
        val workout = current.selectedWorkout ?: return
        // Reopening reuses the stored return page, which was already normalized for non-preview
        // reports.
        openWorkoutReport(workout, current.detailReturnSecondaryPage)
    }

    fun retryWorkoutComparison() {
        val ids = state.value.comparisonWorkoutIds
        if (ids.size != 2) return
        openWorkoutComparison(ids[0], ids[1])
    }

    fun openWorkoutComparison(baseWorkoutId: String, compareWorkoutId: String) {
        // Preview comparisons need both ids among the preview reports and the two ids to differ.
        val previewComparisonReports = listOf(baseWorkoutId, compareWorkoutId)
            .mapNotNull { previewId -> previewReports.firstOrNull { it.workout.id == previewId } }
        if (previewComparisonReports.size == 2 && baseWorkoutId != compareWorkoutId) {
            _state.update {
                it.copy(
                    comparisonWorkoutIds = listOf(baseWorkoutId, compareWorkoutId),
                    comparisonReports = previewComparisonReports,
                    isComparisonLoading = false,
                    comparisonError = null,
                    h5SecondaryPage = SECONDARY_COMPARE
                )
            }
            return
        }
        val session = state.value.session ?: return
        // Besides a session, a real comparison needs two different ids, both in the current
        // workout list, each with a pool length above zero; any miss returns without changing
        // state.
        if (baseWorkoutId == compareWorkoutId) return
        val summaries = state.value.workouts.associateBy { it.id }
        if (!summaries.containsKey(baseWorkoutId) || !summaries.containsKey(compareWorkoutId)) return
        val baseWorkout = summaries.getValue(baseWorkoutId)
        val compareWorkout = summaries.getValue(compareWorkoutId)
        val basePoolLength = baseWorkout.poolLengthMeters ?: return
        val comparePoolLength = compareWorkout.poolLengthMeters ?: return
        if (basePoolLength <= 0.0 || comparePoolLength <= 0.0) return

        // The cache is used only when both reports are cached; with one cached the list is empty
        // and loading is shown.
        val cachedReports = listOf(baseWorkoutId, compareWorkoutId)
            .mapNotNull { reportStore.load(session.email, it) }
            .takeIf { reports -> reports.size == 2 }
            .orEmpty()
        // A new request id makes responses for an earlier pair be ignored.
        val requestId = comparisonRequestId + 1
        comparisonRequestId = requestId
        // Any earlier comparison fetch is cancelled on top of the request id check.
        comparisonReportsJob?.cancel()
        _state.update {
            it.copy(
                comparisonWorkoutIds = listOf(baseWorkoutId, compareWorkoutId),
                comparisonReports = cachedReports,
                isComparisonLoading = cachedReports.isEmpty(),
                comparisonError = null,
                h5SecondaryPage = SECONDARY_COMPARE
            )
        }
        comparisonReportsJob = accountScope.launch {
            requestResult {
                // Both reports are fetched together in one request, so one failure fails the whole
                // pair and nothing is saved.
                loadComparisonReports(this@SwimViewModel, session, baseWorkoutId, compareWorkoutId)
            }
                .onSuccess { reports ->
                    if (requestId != comparisonRequestId ||
                        state.value.comparisonWorkoutIds != listOf(baseWorkoutId, compareWorkoutId)
                    ) return@onSuccess
                    // Each returned report is also cached, so opening either workout alone later
                    // shows it immediately.
                    reports.forEach { reportStore.save(session.email, it) }
                    _state.update {
                        it.copy(
                            comparisonReports = reports,
                            isComparisonLoading = false
                        )
                    }
                }
                .onFailure { exception ->
                    if (requestId != comparisonRequestId ||
                        state.value.comparisonWorkoutIds != listOf(baseWorkoutId, compareWorkoutId)
                    ) return@onFailure
                    _state.update {
                        it.copy(
                            isComparisonLoading = false,
                            comparisonError = exception.presentationError()
                                ?: "无法加载训练对比数据，请重试。"
                        )
                    }
                }
        }
    }

    fun closeWorkoutComparison() {
        // Same stale guard as closeWorkoutReport: late responses for the closed pair fail the id
        // check.
        comparisonRequestId += 1
        comparisonReportsJob?.cancel()
        comparisonReportsJob = null
        _state.update {
            it.copy(
                comparisonWorkoutIds = emptyList(),
                comparisonReports = emptyList(),
                isComparisonLoading = false,
                comparisonError = null,
                h5SecondaryPage = it.h5SecondaryPage?.takeIf { page ->
                    page != SECONDARY_COMPARE
                }
            )
        }
    }

    fun setH5SecondaryPage(page: String?) {
        // Input is lowercased and must be one of eight known pages; anything else, e.g.
        // "settings", becomes null and closes the secondary page.
        val normalized = page?.lowercase()
            ?.takeIf {
                it in setOf("calendar", "month", "archive", "compare", "watch", "sync", "privacy", "about")
            }
        _state.update {
            // The state is left as the same object when the page is unchanged.
            if (it.h5SecondaryPage == normalized) it else it.copy(h5SecondaryPage = normalized)
        }
    }

    fun navigate(destination: AppDestination) {
        _state.update { it.copy(destination = destination) }
    }

    /**
     * The SupervisorJob is a child of viewModelScope's job, so clearing the ViewModel cancels
     * account work, while one failed child does not cancel its siblings.
     */
    private fun newAccountScope(): CoroutineScope =
        CoroutineScope(viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]))

    private fun invalidateAccountTasks() {
        accountGeneration += 1
        // Cancelling the scope also cancels a coroutine running in it that called this, as
        // requestResult does on a 401.
        accountScope.cancel()
        accountScope = newAccountScope()
        // Bumping both ids makes report and comparison responses already in flight stale even if
        // their jobs ran outside the cancelled scope.
        workoutReportRequestId += 1
        comparisonRequestId += 1
    }

    private fun loadAccountSnapshot(
        session: AccountSession,
        allowLegacy: Boolean = false
    ): WorkoutCacheSnapshot? {
        val snapshot = workoutCacheStore.load(session.email)
        // Matches only when the stored owner id equals a non-blank session user id; a null
        // snapshot never matches.
        val matches = snapshot?.ownerUserId == session.userId && session.userId.isNotBlank()
        val migratesLegacy = allowLegacy && snapshot?.ownerUserId?.isBlank() == true
        // Anything that neither matches nor is an allowed legacy snapshot, including a missing
        // one, clears both stores for that email and returns null.
        return if (matches || migratesLegacy) {
            snapshot
        } else {
            workoutCacheStore.clear(session.email)
            reportStore.clear(session.email)
            null
        }
    }

    suspend fun legalDocuments(language: AppLanguage = AppLanguage.ZH_CN): LegalDocuments? =
        api.legalDocuments(language.wireValue)

    suspend fun feedbackAvailable(): Boolean = api.feedbackAvailable()

    /**
     * Throws SwimApiException without a session; a 401 throws CancellationException from
     * requestResult, and other failures are rethrown by getOrThrow.
     */
    suspend fun submitFeedback(id: String, message: String): FeedbackReceipt {
        val session = state.value.session
            ?: throw SwimApiException("请先登录。")
        val generation = accountGeneration
        val receipt = requestResult { api.submitFeedback(session.accessToken, id, message, BuildConfig.VERSION_NAME) }.getOrThrow()
        // If the account changed during the call, the receipt belongs to the old account and is
        // reported as a cancellation instead.
        if (generation != accountGeneration) throw CancellationException("Account changed")
        return receipt
    }

    suspend fun listFeedback(): List<FeedbackReceipt> {
        val session = state.value.session
            ?: throw SwimApiException("请先登录。")
        val generation = accountGeneration
        // The generation check runs after the list arrives, so an old account's list is never
        // returned.
        return requestResult { api.listFeedback(session.accessToken) }.getOrThrow().also {
            if (generation != accountGeneration) throw CancellationException("Account changed")
        }
    }

    suspend fun accountSecurityCapabilities(): AccountSecurityCapabilities = api.accountSecurityCapabilities()

    suspend fun requestPasswordReset(email: String, language: AppLanguage = AppLanguage.ZH_CN) {
        api.requestPasswordResetLocalized(email, language.wireValue)
    }

    suspend fun requestRegistrationCode(email: String, language: AppLanguage) {
        api.requestRegistrationCode(email, language.wireValue)
    }

    fun clearAuthenticationError() {
        _state.update { it.copy(error = null) }
    }

    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String) {
        api.confirmPasswordReset(email, code, newPassword)
    }

    suspend fun changeAccountPassword(currentPassword: String, newPassword: String) {
        val session = state.value.session ?: throw SwimApiException("请先登录。")
        val generation = accountGeneration
        // A successful password change is followed by signOut, which also clears local caches for
        // the email.
        requestResult { api.changePassword(session.accessToken, currentPassword, newPassword) }.getOrThrow()
        if (generation != accountGeneration) throw CancellationException("Account changed")
        signOut()
    }

    suspend fun deleteCurrentAccount(password: String) {
        val session = state.value.session ?: throw SwimApiException("请先登录。")
        val generation = accountGeneration
        // After deleting the account the local session, cache and reports are removed through
        // signOut.
        requestResult { api.deleteAccount(session.accessToken, password) }.getOrThrow()
        if (generation != accountGeneration) throw CancellationException("Account changed")
        signOut()
    }

    fun signOut() {
        authenticationJob?.cancel()
        invalidateAccountTasks()
        (state.value.session ?: expiredSession)?.let { session ->
            workoutCacheStore.clear(session.email)
            reportStore.clear(session.email)
        }
        sessionStore.clear()
        expiredSession = null
        // Resets to the default state, so the destination, preview flag and cached workouts all go
        // back to defaults.
        _state.value = SwimUiState()
    }

    internal suspend fun <T> requestResult(block: suspend () -> T): Result<T> {
        return try {
            val value = block()
            // A block that returns after its caller was cancelled still yields no success.
            currentCoroutineContext().ensureActive()
            Result.success(value)
        } catch (exception: Exception) {
            // Checked before the error is classified, so a cancelled caller gets cancellation
            // rather than a failure result.
            currentCoroutineContext().ensureActive()
            if (exception is CancellationException) throw exception
            // Only a SwimApiException with status 401 triggers expiry; other statuses come back as
            // failures.
            if (exception is SwimApiException && exception.statusCode == 401) {
                // The session expired on the server: drop it and ask for a new login.
                expiredSession = state.value.session
                invalidateAccountTasks()
                sessionStore.clear()
                _state.update {
                    it.copy(
                        session = null,
                        authenticationRequired = true,
                        isReportLoading = false,
                        isWorking = false,
                        error = "登录已过期，请重新登录。",
                        isWatchPairingConfirming = false,
                        isComparisonLoading = false
                    )
                }
                // Thrown instead of a failure so callers' onSuccess and onFailure handlers are
                // skipped and the expiry error stays shown.
                throw CancellationException("Account session expired")
            }
            Result.failure(exception)
        }
    }

}
/**
 * Stored in watchPairingMessage as the status key while the claim waits for confirmation.
 */
private const val WATCH_LINKING_STATUS = "WATCH_WAITING"
private const val WATCH_WAITING_RETRY_STATUS = "WATCH_WAITING_RETRY"
private const val WATCH_LINKED_STATUS = "WATCH_LINKED"
private const val WATCH_UNLINKED_STATUS = "WATCH_UNLINKED"
/**
 * Must equal the "compare" entry accepted by setH5SecondaryPage.
 */
private const val SECONDARY_COMPARE = "compare"
