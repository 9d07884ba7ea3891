/*
 * Holds one immutable snapshot of what the swim app's screens show: account session, workout
 * history, the selected workout's report, watch pairing, sync times and workout comparison. Every
 * field has a default, so a bare constructor gives the empty starting state on the history
 * destination.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.PairingCode
import com.elnetra.swimai.network.WatchPairingStatus
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary

/**
 * Report, comparison and general work each keep their own loading flag and error string. Nothing
 * here ties comparisonWorkoutIds to comparisonReports or selectedWorkout to report.
 */
data class SwimUiState(
    val session: AccountSession? = null,
    val previewMode: Boolean = false,
    val authenticationRequired: Boolean = false,
    val pairingCode: PairingCode? = null,
    val workouts: List<WorkoutSummary> = emptyList(),

    val destination: AppDestination = AppDestination.HISTORY,
    val selectedWorkout: WorkoutSummary? = null,
    val report: WorkoutReport? = null,
    val isReportLoading: Boolean = false,
    val reportError: String? = null,
    val isWorking: Boolean = false,
    val error: String? = null,
    val watchPairingMessage: String? = null,
    val watchPairingStatus: WatchPairingStatus? = null,
    val isWatchPairingConfirming: Boolean = false,
    val lastSuccessfulRefreshAtEpochMs: Long? = null,
    val lastSyncAddedCount: Int? = null,
    val localSnapshotSavedAtEpochMs: Long? = null,
    val h5SecondaryPage: String? = null,
    val detailReturnSecondaryPage: String? = null,

    val comparisonWorkoutIds: List<String> = emptyList(),
    val comparisonReports: List<WorkoutReport> = emptyList(),
    val isComparisonLoading: Boolean = false,
    val comparisonError: String? = null
)
