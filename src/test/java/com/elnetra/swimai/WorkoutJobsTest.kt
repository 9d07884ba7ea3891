/*
 * Drives SwimViewModel against the HTTP stub backend. Each test builds a model with newViewModel,
 * signs in a paired or newly registered account and polls state with waitUntil. It then asserts on
 * the published state and on what the SharedPreferences and encrypted session stores hold.
 * FlakyReports wraps the real API so that report requests fail a set number of times, exercising
 * the retry paths. Stores are keyed by account email and outlive one model, so a second model
 * built in the same test starts from what the first saved. The last two tests call the analysis
 * helpers and SimulationSwimApi directly on fixed data.
 */
package com.elnetra.swimai

import com.elnetra.swimai.hybrid.WebAppProjection
import com.elnetra.swimai.network.HttpSwimApi
import com.elnetra.swimai.network.SwimApi
import com.elnetra.swimai.network.SwimApiException
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.ui.EncryptedAccountSessionStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutCacheStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutReportStore
import com.elnetra.swimai.ui.SwimViewModel
import com.elnetra.swimai.ui.WorkoutCacheSnapshot
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Workout history, reports, comparison, pairing code, sign-out and session expiry through SwimViewModel. */
@RunWith(RobolectricTestRunner::class)
class WorkoutJobsTest {
    /** Fails the first report requests it is asked for, then answers as the server does. */
    private class FlakyReports(real: SwimApi, var failures: Int) : SwimApi by real {
        /**
         * Interface delegation gives no name for the delegate, so a reference is kept for the
         * override to call through.
         */
        private val server = real
        override suspend fun getWorkoutReport(accessToken: String, workoutId: String): WorkoutReport {
            // Post-decrement: with failures = 1, the first call sees 1 and throws, leaving 0.
            // Later calls reach the server and keep counting below zero.
            if (failures-- > 0) throw SwimApiException("INTERNAL_ERROR", 500, "INTERNAL_ERROR")
            return server.getWorkoutReport(accessToken, workoutId)
        }
    }

    @Test
    fun refreshSavesTheSnapshotThatTheNextStartShowsOfflineAndAnotherAccountsSnapshotIsNeverShown() {
        val account = Stubs.pairedAccount()
        val model = newViewModel()
        model.signIn(account)
        // watchPairingStatus is awaited as the sign of a finished sync, after which the history is
        // also in place.
        waitUntil("the synced history", { model.state.value }) { model.state.value.watchPairingStatus != null }
        val synced = model.state.value
        // The history comes newest first.
        assertEquals(listOf("w-2026-12-14-25m", "w-2026-12-12-50m", "w-2026-12-10-50m"), synced.workouts.map { it.id })
        // Starting from an empty cache, the first sync counts all three workouts as added.
        assertEquals(3, synced.lastSyncAddedCount)
        assertEquals("Apple Watch Series 9", synced.watchPairingStatus?.deviceName)

        // The next start, with the backend out of reach, shows the saved history before any answer.
        val offline = newViewModel(HttpSwimApi("http://127.0.0.1:9"))
        // Asserted at once, with no wait, so the saved snapshot must already be in state when the
        // model is built.
        assertEquals(synced.workouts, offline.state.value.workouts)
        assertEquals(synced.localSnapshotSavedAtEpochMs, offline.state.value.localSnapshotSavedAtEpochMs)
        waitUntil("the failed refresh", { offline.state.value }) { offline.state.value.error != null }
        // The failed refresh sets an error but keeps the cached history.
        assertEquals(3, offline.state.value.workouts.size)

        // A snapshot that belongs to another account under the same email is cleared, never shown.
        val cache = SharedPreferencesWorkoutCacheStore(app)
        // The workouts match, but ownerUserId names another account.
        cache.save(account.email, WorkoutCacheSnapshot(synced.workouts, null, 1L, ownerUserId = "another-account"))
        assertTrue(newViewModel(HttpSwimApi("http://127.0.0.1:9")).state.value.workouts.isEmpty())
        // Loading that snapshot for this email also removes it from the store.
        assertNull(cache.load(account.email))
    }

    @Test
    fun aReportShowsTheCachedCopyFirstThenTheServersAndAFailureCanBeRetried() {
        val account = Stubs.pairedAccount()
        // The history comes from listWorkouts, so the one failure is spent on the first report
        // request.
        val api = FlakyReports(HttpSwimApi(Stubs.baseUrl), failures = 1)
        val model = newViewModel(api)
        model.signIn(account)
        waitUntil("the history") { model.state.value.workouts.size == 3 }
        val workout = model.state.value.workouts.first()

        model.openWorkoutReport(workout)
        waitUntil("the report error") { model.state.value.reportError != null }
        // reportError holds the error code from the SwimApiException.
        assertEquals("INTERNAL_ERROR", model.state.value.reportError)
        model.retryWorkoutReport()
        waitUntil("the report") { model.state.value.report != null && !model.state.value.isReportLoading }
        val report = model.state.value.report!!
        assertEquals(8, report.analysis.laps.size)
        model.closeWorkoutReport()
        assertNull(model.state.value.selectedWorkout)

        // Opened again, the cached copy shows at once, with no spinner, while the server is asked.
        val stale = report.copy(analysis = report.analysis.copy(laps = report.analysis.laps.take(1)))
        SharedPreferencesWorkoutReportStore(app).save(account.email, stale)
        model.openWorkoutReport(workout)
        // The cached copy is in state right after the call, before any network answer.
        assertEquals(stale, model.state.value.report)
        assertFalse(model.state.value.isReportLoading)
        // The server's copy replaces the cached one once it arrives.
        waitUntil("the server's copy") { model.state.value.report == report }
    }

    @Test
    fun twoWorkoutsOfOnePoolLengthCompareAndAFailedComparisonCanBeRetried() {
        val account = Stubs.pairedAccount()
        // The single failure hits one of the two report requests that the comparison makes.
        val api = FlakyReports(HttpSwimApi(Stubs.baseUrl), failures = 1)
        val model = newViewModel(api)
        model.signIn(account)
        waitUntil("the history") { model.state.value.workouts.size == 3 }
        val page = JSONObject(WebAppProjection.encode(model.state.value))
        // Only the two 50 m workouts are offered for comparison; the 25 m one is left out.
        assertEquals("[\"w-2026-12-12-50m\",\"w-2026-12-10-50m\"]", page.getJSONArray("comparableWorkoutIds").toString())

        model.openWorkoutComparison("w-2026-12-12-50m", "w-2026-12-10-50m")
        // The page switches to "compare" before the reports load.
        assertEquals("compare", model.state.value.h5SecondaryPage)
        waitUntil("the comparison error") { model.state.value.comparisonError != null }
        model.retryWorkoutComparison()
        waitUntil("both reports") { model.state.value.comparisonReports.size == 2 && !model.state.value.isComparisonLoading }
        assertEquals(listOf("w-2026-12-12-50m", "w-2026-12-10-50m"), model.state.value.comparisonReports.map { it.workout.id })
        // Reports fetched for a comparison are also saved in the report store.
        assertNotNull(SharedPreferencesWorkoutReportStore(app).load(account.email, "w-2026-12-10-50m"))
        model.closeWorkoutComparison()
        assertTrue(model.state.value.comparisonWorkoutIds.isEmpty())
        assertNull(model.state.value.h5SecondaryPage)
    }

    @Test
    fun aPairingCodeIsGenerated() {
        val model = newViewModel()
        // A freshly registered account, not a paired one, is enough to request a code.
        model.signIn(Stubs.register())
        model.generatePairingCode()
        waitUntil("the pairing code") { model.state.value.pairingCode != null }
        assertTrue(model.state.value.pairingCode!!.code.matches(Regex("\\d{6}")))
    }

    @Test
    fun signOutClearsTheSessionAndThisAccountsCaches() {
        val account = Stubs.pairedAccount()
        val model = newViewModel()
        model.signIn(account)
        waitUntil("the synced history") { model.state.value.lastSuccessfulRefreshAtEpochMs != null }
        model.openWorkoutReport(model.state.value.workouts.first())
        waitUntil("the report") { model.state.value.report != null && !model.state.value.isReportLoading }

        // idle lets the clearing of the stores run before the checks below.
        model.signOut()
        idle()
        assertNull(model.state.value.session)
        assertTrue(model.state.value.workouts.isEmpty())
        assertNull(EncryptedAccountSessionStore(app).load())
        assertNull(SharedPreferencesWorkoutCacheStore(app).load(account.email))
        assertNull(SharedPreferencesWorkoutReportStore(app).load(account.email, "w-2026-12-14-25m"))
    }

    @Test
    fun anExpiredSessionAsksForSignInAndTheSameAccountReturnsToItsReport() {
        val account = Stubs.pairedAccount()
        val model = newViewModel()
        model.signIn(account)
        waitUntil("the history") { model.state.value.workouts.size == 3 }
        val workout = model.state.value.workouts.first()
        model.openWorkoutReport(workout)
        waitUntil("the report") { model.state.value.report != null && !model.state.value.isReportLoading }

        // A password change on another device ends this device's session on the server.
        runBlocking {
            val api = HttpSwimApi(Stubs.baseUrl)
            // Changing the password through a separate client invalidates the model's existing
            // token on the server.
            api.changePassword(api.login(account.email, "secret-pass").accessToken, "secret-pass", "new-secret")
        }
        // The retry sends the stale token; the rejection clears the session and asks for sign-in.
        model.retryWorkoutReport()
        waitUntil("the sign-in prompt") { model.state.value.authenticationRequired }
        assertNull(model.state.value.session)

        model.signIn(account, "new-secret")
        waitUntil("the report again") { model.state.value.report?.workout?.id == workout.id && !model.state.value.isReportLoading }
        // Signing back in with the new password restores both the selected workout and its report.
        assertEquals(workout.id, model.state.value.selectedWorkout?.id)
    }

    @Test
    fun theAnalysisCallsReadTheDemoReport() {
        val report = DemoWorkoutData.report
        val insights = SessionAnalyzer.insights(report)
        assertEquals(listOf("DISTANCE", "DURATION", "PACE", "STROKES", "SWOLF", "HEART_RATE"), insights.map { it.kind.name })
        assertEquals("22 趟 × 50 m", insights[0].value)
        assertEquals("约 30 划 / 趟", insights[3].value)
        val first = WorkoutAnalysisMetrics.from(report.analysis.laps).first()
        // Pace per 100 m is lap seconds / 50 m × 100, about 220.27 s for this 50 m lap.
        assertEquals(110.13595020771027 / 50.0 * 100.0, first.paceSecondsPer100m!!, 1e-9)
        // 50 m over 34 strokes is about 1.47 m per stroke.
        assertEquals(50.0 / 34.0, first.distancePerStrokeMeters!!, 1e-9)
        assertEquals("3:44 /100 m", WorkoutFormatter.pace(report.workout.averagePaceSecondsPer100m))
        // 3623.88 s is about 60.4 minutes, shown as a whole number of minutes.
        assertEquals("60 min", WorkoutFormatter.duration(3_623.88))
        val later = report.workout.copy(id = "later", startDate = report.workout.startDate + 1)
        // select orders the pair newest start first.
        assertEquals(listOf(later, report.workout), WorkoutComparison.select(listOf(report.workout, later)))
    }

    @Test
    fun simulatedReportsMergeWithTheServersListWithoutRepeats() {
        val simulated = SimulatedWorkoutData.reports()
        assertEquals(40, simulated.size)
        // The server also holds a copy of one simulated workout.
        val upload = File.createTempFile("workouts", ".json").apply {
            val reports = JSONObject(File(Stubs.dir, "workouts.json").readText()).getJSONArray("reports")
            // The copied report is renamed "sim-v1-5", so the server and the simulation share one
            // id.
            reports.put(JSONObject(reports.getJSONObject(0).toString()).apply { getJSONObject("workout").put("id", "sim-v1-5") })
            writeText(JSONObject().put("reports", reports).toString())
        }
        val account = Stubs.pairedAccount(upload)
        val api = SimulationSwimApi(HttpSwimApi(Stubs.baseUrl), simulated)
        val merged = runBlocking { api.listWorkouts(account.accessToken) }
        // 40 simulated plus 4 on the server (3 reports and the copy) is 44; the shared id counts
        // once, leaving 43.
        assertEquals(43, merged.size)
        assertEquals(merged.map { it.id }.distinct(), merged.map { it.id })
        assertEquals(merged.sortedByDescending { it.startDate }, merged)
        // For the shared id, the simulated report is returned, not the server's copy.
        assertEquals(simulated[5], runBlocking { api.getWorkoutReport(account.accessToken, "sim-v1-5") })
        // An id found only on the server is still fetched from the server.
        assertEquals(8, runBlocking { api.getWorkoutReport(account.accessToken, "w-2026-12-10-50m") }.analysis.laps.size)
    }
}
