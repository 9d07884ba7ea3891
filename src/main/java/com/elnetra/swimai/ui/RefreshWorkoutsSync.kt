/*
 * Refreshes workouts and watch pairing status for one session by running both requests
 * concurrently in the receiver scope, then applying each outcome to the model's state in turn.
 * Workouts without stroke styles take them from the locally stored report before the list replaces
 * the old one. Only a successful workouts refresh leads to a cache snapshot, which is written
 * last.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.presentationError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.refreshWorkoutsSync(model: SwimViewModel, session: AccountSession) {
    val workoutsDeferred = async { workoutsRequest(model, session) }
    val pairingDeferred = async { pairingRequest(model, session) }
    val workoutsResult = workoutsDeferred.await()
    // One timestamp serves the refresh time, the snapshot time and the snapshot itself.
    val syncedAt = System.currentTimeMillis()
    workoutsResult.onSuccess { workouts ->
        val hydratedWorkouts = workouts.map { workout ->
            if (workout.strokeStyles.isNotEmpty()) {
                workout
            } else {
                // Fill in missing stroke styles from the locally stored report's laps.
                val cachedReport = model.reportStore.load(session.email, workout.id)
                // Laps with no stroke style are dropped and repeats removed; a missing report,
                // analysis or lap list yields an empty list.
                val strokeStyles = cachedReport
                    ?.analysis
                    ?.laps
                    ?.mapNotNull { lap -> lap.strokeStyle }
                    ?.distinct()
                workout.copy(
                    strokeStyles = strokeStyles ?: emptyList()
                )
            }
        }
        model._state.update { current ->
            val newCount = hydratedWorkouts.count { workout ->
                current.workouts.none { previous -> previous.id == workout.id }
            }
            current.copy(
                workouts = hydratedWorkouts,
                lastSuccessfulRefreshAtEpochMs = syncedAt,
                lastSyncAddedCount = newCount,
                localSnapshotSavedAtEpochMs = syncedAt
            )
        }
    }.onFailure { error ->
        model._state.update { state ->
            state.copy(error = error.presentationError() ?: "训练同步失败，已保留上次记录。")
        }
    }
    pairingDeferred.await().onSuccess { status ->
        model._state.update { current ->
            current.copy(
                watchPairingStatus = status,
                watchPairingMessage = if (status.isPaired) "WATCH_LINKED" else current.watchPairingMessage,
                isWatchPairingConfirming = current.isWatchPairingConfirming && !status.isPaired
            )
        }
    }.onFailure {
        // A pairing failure keeps the previous pairing status and only changes the message.
        model._state.update { current ->
            current.copy(watchPairingMessage = "WATCH_UPDATE_FAILED")
        }
    }
    if (workoutsResult.isSuccess) {
        // Reads state back after both updates, so the snapshot holds the hydrated workouts and the
        // latest pairing status, or the old status if pairing failed.
        val latest = model.state.value
        model.workoutCacheStore.save(
            email = session.email,
            snapshot = WorkoutCacheSnapshot(
                workouts = latest.workouts,
                watchPairingStatus = latest.watchPairingStatus,
                savedAtEpochMs = syncedAt,
                ownerUserId = session.userId
            )
        )
    }
}
