/*
 * Turns a SwimUiState into the JSON string read by a web page. encode first swaps in a reduced
 * state when nobody is signed in and preview mode is off. It then writes flat status fields, a
 * nested watch pairing object, the workout list, the selected report and the comparison block. The
 * private builders workout, report, analysis, lap and summary nest into each other in that order.
 * They share putOptional, which leaves out null values. Error and watch messages are rendered in
 * Chinese or English from the language tag.
 */
package com.elnetra.swimai.hybrid

import com.elnetra.swimai.BuildConfig
import com.elnetra.swimai.WorkoutComparison
import com.elnetra.swimai.network.LapAnalysisSummary
import com.elnetra.swimai.network.SwimLap
import com.elnetra.swimai.network.WorkoutAnalysis
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary
import com.elnetra.swimai.ui.AppLanguage
import com.elnetra.swimai.ui.SwimUiState
import com.elnetra.swimai.ui.userFacingError

import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object WebAppProjection {
    /**
     * Holds no state, so each call builds a new JSON object from scratch; when no language is
     * given, the "zh-CN" tag drives the message text.
     */
    fun encode(input: SwimUiState, language: String = "zh-CN"): String {
        // Signed out outside preview mode: only navigation and status fields are exposed
        val state = if (input.session == null && !input.previewMode) {
            // Every field not passed here takes SwimUiState's constructor default, so all later
            // reads of session, workouts, report or comparison see those defaults rather than the
            // input's values.
            SwimUiState(
                authenticationRequired = input.authenticationRequired,
                destination = input.destination,
                isWorking = input.isWorking,
                error = input.error,
            )
        } else {
            input
        }
        return JSONObject().apply {
            // A selected workout always wins over the destination; otherwise the enum name is
            // lowercased with Locale.ROOT so the result does not depend on the device locale, e.g.
            // HISTORY becomes "history".
            put("page", if (state.selectedWorkout != null) "detail" else state.destination.name.lowercase(Locale.ROOT))
            put("isSignedIn", state.session != null)
            state.session?.let {
                // Stable per-account id from the user id, or the normalized email when the id is blank
                val accountId = it.userId.ifBlank { it.email.trim().lowercase(Locale.ROOT) }
                // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same account id always
                // maps to the same UUID string across runs without sending the raw id.
                put("accountScope", UUID.nameUUIDFromBytes(accountId.toByteArray()).toString())
            }
            put("isWorking", state.isWorking)
            put("appVersion", BuildConfig.VERSION_NAME)
            state.session?.let { put("accountEmail", it.email) }
            state.lastSyncAddedCount?.let { put("lastSyncAddedCount", it) }
            put("isReportLoading", state.isReportLoading)
            put("isWatchPairingConfirming", state.isWatchPairingConfirming)
            put("syncTransport", "HTTPS_CLOUD")
            state.lastSuccessfulRefreshAtEpochMs?.let { put("lastSuccessfulRefreshAtEpochMs", it) }
            state.localSnapshotSavedAtEpochMs?.let { put("localSnapshotSavedAtEpochMs", it) }
            // The nested object appears only when a status exists; inside it, null device details
            // are left out rather than written as JSON null.
            state.watchPairingStatus?.let { status ->
                put("watchPairing", JSONObject().apply {
                    put("isPaired", status.isPaired)
                    status.pairedAt?.let { put("pairedAt", it) }
                    status.deviceName?.let { put("deviceName", it) }
                    status.batteryPercent?.let { put("batteryPercent", it) }
                    status.batteryUpdatedAt?.let { put("batteryUpdatedAt", it) }
                })
            }
            // Each error kind passes its own English fallback, while all three share the same
            // Chinese fallback inside localizedMessage.
            state.error?.let { put("error", localizedMessage(it, language, "Something went wrong. Please try again.")) }
            state.watchPairingMessage?.let { put("watchPairingMessage", watchMessage(it, language)) }
            state.reportError?.let { put("reportError", localizedMessage(it, language, "Couldn’t load workout details. Please try again.")) }
            state.h5SecondaryPage?.let { put("h5SecondaryPage", it) }
            state.selectedWorkout?.let { put("selectedWorkout", workout(it)) }
            // Always present, even when empty, so the page can read the array without checking for
            // the key.
            put("workouts", JSONArray(state.workouts.map(::workout)))
            // Lists only ids, taken from the workouts that WorkoutComparison.select returns for
            // the current list.
            put("comparableWorkoutIds", JSONArray(WorkoutComparison.select(state.workouts).map { it.id }))
            state.report?.let { put("report", report(it)) }
            // The whole comparison block is omitted when no ids are chosen; while isLoading is
            // true, reports may still be an empty array.
            if (state.comparisonWorkoutIds.isNotEmpty()) put("comparison", JSONObject().apply {
                put("workoutIds", JSONArray(state.comparisonWorkoutIds))
                put("isLoading", state.isComparisonLoading)
                state.comparisonError?.let { put("error", localizedMessage(it, language, "Couldn’t load workout comparison. Please try again.")) }
                put("reports", JSONArray(state.comparisonReports.map(::report)))
            })
        }.toString()
    }

    /**
     * Passes the parsed language, the raw message and both fallback strings to userFacingError,
     * which produces the final text.
     */
    private fun localizedMessage(value: String, language: String, englishFallback: String): String =
        userFacingError(AppLanguage.from(language), value, "操作失败，请重试。", englishFallback)

    /**
     * Known watch status codes map to a Chinese/English pair, and any other code falls back to the
     * generic failure pair.
     */
    private fun watchMessage(value: String, language: String): String {
        val pair = when (value) {
            "WATCH_UNLINKED" -> "已解除 Apple Watch 绑定，重新扫码绑定后可继续上传训练。" to "Apple Watch unlinked. Link it again to upload workouts."
            "WATCH_LINKED" -> "Apple Watch 已绑定。" to "Apple Watch linked."
            "WATCH_WAITING_RETRY" -> "已扫码，等待 Apple Watch 确认；稍后点击‘立即同步’重试。" to "QR code scanned. Waiting for Apple Watch to confirm. Tap Sync now to try again later."
            "WATCH_WAITING" -> "已扫码，正在等待 Apple Watch 确认。" to "QR code scanned. Waiting for Apple Watch to confirm."
            else -> "设备状态暂时无法更新，请重试。" to "Couldn't update watch status. Try again."
        }
        // English is used only when AppLanguage.from returns EN, so every other tag gets the
        // Chinese text.
        return if (AppLanguage.from(language) == AppLanguage.EN) pair.second else pair.first
    }

    /**
     * id, strokeStyles, startDate and durationSeconds are always written, while each metric key is
     * present only when its value is non-null.
     */
    private fun workout(value: WorkoutSummary) = JSONObject().apply {
        put("id", value.id)
        put("strokeStyles", JSONArray(value.strokeStyles))
        put("startDate", value.startDate)
        put("durationSeconds", value.durationSeconds)
        putOptional("distanceMeters", value.distanceMeters)
        putOptional("poolLengthMeters", value.poolLengthMeters)
        putOptional("lapCount", value.lapCount)
        putOptional("averageHeartRateBpm", value.averageHeartRateBpm)
        putOptional("caloriesKcal", value.caloriesKcal)
        putOptional("strokeCount", value.strokeCount)
        putOptional("averagePaceSecondsPer100m", value.averagePaceSecondsPer100m)
        putOptional("swimmingPaceSecondsPer100m", value.swimmingPaceSecondsPer100m)
        putOptional("swimmingCadencePerMinute", value.swimmingCadencePerMinute)
        putOptional("swimmingMetricCoverage", value.swimmingMetricCoverage)
        putOptional("averageSwolfScore", value.averageSwolfScore)
    }

    /**
     * Reuses workout() for the summary, so a report carries the same workout fields as the list
     * entries.
     */
    private fun report(value: WorkoutReport) = JSONObject().apply {
        put("workout", workout(value.workout))
        put("analysis", analysis(value.analysis))
    }

    /**
     * The laps array is always written, possibly empty, while lapSummary is dropped when absent.
     */
    private fun analysis(value: WorkoutAnalysis) = JSONObject().apply {
        put("source", value.source)
        put("laps", JSONArray(value.laps.map(::lap)))
        value.lapSummary?.let { put("lapSummary", summary(it)) }
    }

    private fun lap(value: SwimLap) = JSONObject().apply {
        put("sequence", value.sequence)
        put("durationSeconds", value.durationSeconds)
        putOptional("startOffsetSeconds", value.startOffsetSeconds)
        putOptional("strokeStyle", value.strokeStyle)
        putOptional("distanceMeters", value.distanceMeters)
        putOptional("strokeCount", value.strokeCount)
        putOptional("swolfScore", value.swolfScore)
        putOptional("averageHeartRateBpm", value.averageHeartRateBpm)
    }

    private fun summary(value: LapAnalysisSummary) = JSONObject().apply {
        putOptional("lapDurationSeconds", value.lapDurationSeconds)
        putOptional("nonLapDurationSeconds", value.nonLapDurationSeconds)
        putOptional("fastestLapSequence", value.fastestLapSequence)
        putOptional("lowestSwolfLapSequence", value.lowestSwolfLapSequence)
        putOptional("heartRateCoveredLapCount", value.heartRateCoveredLapCount)
        putOptional("distanceAndStrokeMatchedLapCount", value.distanceAndStrokeMatchedLapCount)
    }

    /**
     * Skipping nulls means the page sees a missing key instead of a JSON null value.
     */
    private fun JSONObject.putOptional(key: String, value: Any?) {
        if (value != null) put(key, value)
    }
}
