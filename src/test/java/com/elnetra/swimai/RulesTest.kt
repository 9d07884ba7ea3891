package com.elnetra.swimai

import com.elnetra.swimai.hybrid.WebAppProjection
import com.elnetra.swimai.hybrid.WebBundleManifest
import com.elnetra.swimai.hybrid.WebBundleStore
import com.elnetra.swimai.network.AccountSecurityCapabilities
import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.HttpSwimApi
import com.elnetra.swimai.network.SwimApiException
import com.elnetra.swimai.network.WatchQrPayload
import com.elnetra.swimai.network.WorkoutPagination
import com.elnetra.swimai.ui.AccountSessionCodec
import com.elnetra.swimai.ui.AppLanguage
import com.elnetra.swimai.ui.SharedPreferencesWorkoutCacheStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutReportStore
import com.elnetra.swimai.ui.SwimUiState
import com.elnetra.swimai.ui.WorkoutCacheCodec
import com.elnetra.swimai.ui.WorkoutCacheSnapshot
import com.elnetra.swimai.ui.WorkoutReportCodec
import com.elnetra.swimai.ui.userFacingError
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val report = DemoWorkoutData.report
    private val uuid = "1b4e28ba-2fa1-11d2-883f-0016d3cca427"
    private val secret = "A".repeat(43)

    private fun <T> api(block: suspend HttpSwimApi.() -> T) = runBlocking { runCatching { HttpSwimApi(Stubs.baseUrl).block() } }

    @Test
    fun workoutsArePagedUntilAShortPageOrTheTotal() {
        assertTrue(WorkoutPagination.shouldRequestNextPage(100, 250, 100))
        assertFalse(WorkoutPagination.shouldRequestNextPage(100, 100, 100))
        assertFalse(WorkoutPagination.shouldRequestNextPage(40, 100, 40))

        val reports = JSONArray(List(230) { index ->
            JSONObject(WorkoutReportCodec.encode(report.copy(workout = report.workout.copy(id = "p-$index", startDate = index * 1000L))))
                .let { JSONObject().put("workout", it.getJSONObject("workout")).put("analysis", JSONObject().put("source", "LAP_ANALYSIS").put("laps", JSONArray())) }
        })
        val upload = File.createTempFile("paged", ".json").apply { writeText(JSONObject().put("reports", reports).toString()) }
        val session = Stubs.pairedAccount(upload)
        val workouts = api { listWorkouts(session.accessToken) }.getOrThrow()
        assertEquals(230, workouts.size)
        assertEquals("p-229", workouts.first().id)
        assertEquals(230, workouts.map { it.id }.toSet().size)
    }

    @Test
    fun httpErrorsMapToCodesMessagesAndDefaults() {
        Stubs.ensureServer()
        val missing = HttpSwimApi("${Stubs.baseUrl}/missing")
        runBlocking {
            assertNull(missing.legalDocuments("en"))
            assertFalse(missing.feedbackAvailable())
            assertEquals(AccountSecurityCapabilities(), missing.accountSecurityCapabilities())
        }
        val wrong = api { login(Stubs.newEmail(), "whatever") }.exceptionOrNull() as SwimApiException
        assertEquals(401, wrong.statusCode)
        assertEquals("INVALID_CREDENTIALS", wrong.errorCode)
        assertEquals("邮箱或密码不正确。", wrong.message)
        val session = Stubs.register()
        api { submitFeedback(session.accessToken, "f-1", "First message", "0.1.55") }.getOrThrow()
        assertEquals("f-1", api { submitFeedback(session.accessToken, "f-1", "First message", "0.1.55") }.getOrThrow().id)
        assertEquals("FEEDBACK_CONFLICT", (api { submitFeedback(session.accessToken, "f-1", "Other message", "0.1.55") }.exceptionOrNull() as SwimApiException).errorCode)
        assertEquals(404, (api { getWorkoutReport(session.accessToken, "w-2026-12-10-50m") }.exceptionOrNull() as SwimApiException).statusCode)

        // A 2xx answer without success:true is a failure too.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = """{"success":false,"error":{"code":"RATE_LIMITED","message":"slow down"}}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val failure = runBlocking { runCatching { HttpSwimApi("http://127.0.0.1:${server.address.port}").login("a@b.co", "x") } }
                .exceptionOrNull() as SwimApiException
            assertEquals("RATE_LIMITED", failure.errorCode)
            assertEquals("操作过于频繁，请稍后再试。", failure.message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun watchQrPayloadsAreParsedStrictly() {
        assertEquals(WatchQrPayload(uuid, secret), WatchQrPayload.parse(" swimai-pair-v1|${uuid.uppercase()}|$secret ").getOrThrow())
        assertTrue(WatchQrPayload.parse("other-v1|$uuid|$secret").isFailure)
        assertTrue(WatchQrPayload.parse("swimai-pair-v1|not-a-uuid|$secret").isFailure)
        assertTrue(WatchQrPayload.parse("swimai-pair-v1|$uuid|${secret.drop(1)}").isFailure)
        assertTrue(WatchQrPayload.parse("swimai-pair-v1|$uuid|$secret|extra").isFailure)
    }

    private fun manifest(bundleUrl: String = "https://updates.example/b.zip", sha: String = "a".repeat(64), entry: String = "index.html", bridge: Int = 1) =
        JSONObject().put("version", "3").put("bundleUrl", bundleUrl).put("sha256", sha).put("entry", entry)
            .put("minNativeBridgeVersion", bridge).put("signature", "c2ln").toString()

    @Test
    fun manifestsMustComeFromTheManifestOriginWithADigestAnEntryAndABridgeThisAppHas() {
        val url = "https://updates.example/manifest.json"
        assertEquals("3", WebBundleManifest.parse(manifest(), url, 3).getOrThrow().version)
        assertTrue(WebBundleManifest.parse(manifest(), "http://updates.example/manifest.json", 3).isFailure)
        assertTrue(WebBundleManifest.parse(manifest(bundleUrl = "https://elsewhere.example/b.zip"), url, 3).isFailure)
        assertTrue(WebBundleManifest.parse(manifest(bundleUrl = "https://updates.example:8443/b.zip"), url, 3).isFailure)
        assertTrue(WebBundleManifest.parse(manifest(sha = "A".repeat(64)), url, 3).isFailure)
        assertTrue(WebBundleManifest.parse(manifest(entry = "main.html"), url, 3).isFailure)
        assertTrue(WebBundleManifest.parse(manifest(bridge = 4), url, 3).isFailure)
    }

    private fun zip(vararg entries: Pair<String, ByteArray>) = File.createTempFile("bundle", ".zip").apply {
        ZipOutputStream(outputStream()).use { out -> entries.forEach { (name, data) -> out.putNextEntry(ZipEntry(name)); out.write(data) } }
    }

    @Test
    fun bundlesAreUnpackedSafelyAndRollbackRestoresThePreviousOne() {
        val store = WebBundleStore(Files.createTempDirectory("store").toFile())
        fun manifest(version: String) = WebBundleManifest(version, "https://u.example/b.zip", "a".repeat(64), "index.html", 1, "s")
        val page = "index.html" to "<p>".toByteArray()
        assertTrue(runCatching { store.install(zip(page, "../escape.js" to ByteArray(1)), manifest("1")) }.isFailure)
        assertTrue(runCatching { store.install(zip(page, *Array(200) { "f$it.js" to ByteArray(1) }), manifest("1")) }.isFailure)
        assertTrue(runCatching { store.install(zip(page, "big.bin" to ByteArray(10 * 1024 * 1024)), manifest("1")) }.isFailure)
        assertFalse(store.hasActiveBundle())

        store.install(zip(page), manifest("1"))
        store.confirmReady("1")
        store.install(zip(page), manifest("2"))
        store.beginBoot()
        store.rollback()
        assertEquals("1", store.activeVersion())
        assertTrue(store.isRejected("2"))
    }

    @Test
    fun cachesDropSimulatedWorkoutsAndKeepFiftyReports() {
        val simulated = SimulatedWorkoutData.reports().first().workout
        val snapshot = WorkoutCacheSnapshot(listOf(report.workout, simulated), null, 5L, "owner")
        assertEquals(snapshot, WorkoutCacheCodec.decode(WorkoutCacheCodec.encode(snapshot)))
        assertNull(WorkoutCacheCodec.decode("{}"))
        SharedPreferencesWorkoutCacheStore(app, allowSimulated = true).save("a@b.co", snapshot)
        assertEquals(listOf(report.workout), SharedPreferencesWorkoutCacheStore(app).load("a@b.co")!!.workouts)

        assertEquals(report, WorkoutReportCodec.decode(WorkoutReportCodec.encode(report)))
        val reports = SharedPreferencesWorkoutReportStore(app)
        repeat(51) { index ->
            reports.save("a@b.co", report.copy(workout = report.workout.copy(id = "r-$index")))
            Thread.sleep(2)
        }
        assertNull(reports.load("a@b.co", "r-0"))
        assertEquals("r-50", reports.load("a@b.co", "r-50")!!.workout.id)
        assertEquals("r-1", reports.load("a@b.co", "r-1")!!.workout.id)
    }

    @Test
    fun sessionsDecodeOnlyWithATokenAndAnEmail() {
        val session = AccountSession("token", "a@b.co", "u-1", 42L)
        assertEquals(session, AccountSessionCodec.decode(AccountSessionCodec.encode(session)))
        assertNull(AccountSessionCodec.decode(AccountSessionCodec.encode(session.copy(accessToken = " "))))
        assertNull(AccountSessionCodec.decode("not json".toByteArray()))
        assertEquals(Long.MAX_VALUE, AccountSessionCodec.decode("""{"accessToken":"t","email":"e"}""".toByteArray())!!.expiresAt)
    }

    @Test
    fun errorsShowInTheLanguage() {
        assertEquals("Incorrect email or password.", userFacingError(AppLanguage.EN, "INVALID_CREDENTIALS", "失败", "Failed"))
        assertEquals("邮箱或密码不正确。", userFacingError(AppLanguage.ZH_CN, "INVALID_CREDENTIALS", "失败", "Failed"))
        assertEquals("Failed", userFacingError(AppLanguage.EN, "网络连接失败", "失败", "Failed"))
        assertEquals("Server said no", userFacingError(AppLanguage.EN, "Server said no", "失败", "Failed"))
        assertEquals("失败", userFacingError(AppLanguage.ZH_CN, " ", "失败", "Failed"))
    }

    @Test
    fun thePageGetsNoAccountDataSignedOutAndAComparisonOnlyWithIds() {
        val signedOut = JSONObject(WebAppProjection.encode(SwimUiState(workouts = listOf(report.workout), report = report, error = "INVALID_CREDENTIALS"), "en"))
        assertEquals(0, signedOut.getJSONArray("workouts").length())
        assertFalse(signedOut.has("report"))
        assertEquals("Incorrect email or password.", signedOut.getString("error"))

        val signedIn = SwimUiState(session = AccountSession("t", "a@b.co", "u-1"), workouts = listOf(report.workout), selectedWorkout = report.workout)
        val page = JSONObject(WebAppProjection.encode(signedIn))
        assertEquals("detail", page.getString("page"))
        assertFalse(page.has("comparison"))
        val comparing = JSONObject(WebAppProjection.encode(signedIn.copy(comparisonWorkoutIds = listOf("a", "b"), isComparisonLoading = true)))
        assertTrue(comparing.getJSONObject("comparison").getBoolean("isLoading"))
    }
}
