package com.elnetra.swimai

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.elnetra.swimai.hybrid.SwimWebBridge
import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.HttpSwimApi
import com.elnetra.swimai.network.LegalConsent
import com.elnetra.swimai.network.SwimApi
import com.elnetra.swimai.network.WatchQrPayload
import com.elnetra.swimai.ui.EncryptedAccountSessionStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutCacheStore
import com.elnetra.swimai.ui.SharedPreferencesWorkoutReportStore
import com.elnetra.swimai.ui.SwimViewModel
import com.elnetra.swimai.standin.StandInAndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The stub backend of stubs/, started once on the port of BuildConfig.SWIM_API_BASE_URL. */
object Stubs {
    val dir = File(System.getProperty("stubs.dir") ?: "../stubs")
    val baseUrl: String = BuildConfig.SWIM_API_BASE_URL
    private val log = File(System.getProperty("java.io.tmpdir"), "swimai-stub-server.log")

    fun ensureServer() {
        if (running()) return
        val port = URI(baseUrl).port
        ProcessBuilder("node", File(dir, "server.js").path, port.toString())
            .redirectErrorStream(true).redirectOutput(log).start()
            .also { process -> Runtime.getRuntime().addShutdownHook(Thread { process.destroy() }) }
        repeat(100) { if (running()) return; Thread.sleep(50) }
        error("The stub server did not start on $baseUrl (build with -Dswim.api.base.url=http://127.0.0.1:<port>)")
    }

    private fun running() = runCatching {
        (URL("$baseUrl/v1/support/capabilities").openConnection() as HttpURLConnection).run {
            connectTimeout = 300
            responseCode == 200
        }
    }.getOrDefault(false)

    /** The last code the server "mailed" to this address. */
    fun mailedCode(email: String): String =
        log.readLines().last { it.contains(" code for ${email.lowercase()}: ") }.substringAfterLast(": ").trim()

    fun newEmail() = "swimmer-${UUID.randomUUID().toString().take(8)}@example.com"

    /** Registers an account through the app's own API client, as the registration dialog does. */
    fun register(email: String = newEmail(), password: String = "secret-pass"): AccountSession = runBlocking {
        ensureServer()
        val api = HttpSwimApi(baseUrl)
        api.requestRegistrationCode(email, "en")
        val documents = api.legalDocuments("en")!!
        api.registerVerified(email, password, mailedCode(email), LegalConsent(documents.privacy.version, documents.terms.version))
    }

    /** Starts the watch stand-in: it shows a pairing QR (returned), confirms the claim and uploads the workouts. */
    fun startWatch(upload: File = File(dir, "workouts.json")): Pair<Process, String> {
        val watch = ProcessBuilder("node", File(dir, "watch.js").path, "pair", "--server", baseUrl, "--upload", upload.path)
            .redirectErrorStream(true).start()
        val line = watch.inputStream.bufferedReader().readLine()
        check(line?.startsWith("QR: ") == true) { "The watch stand-in failed: $line" }
        return watch to line!!.removePrefix("QR: ")
    }

    /** A new account whose watch is paired and has uploaded the workouts of [upload]. */
    fun pairedAccount(upload: File = File(dir, "workouts.json")): AccountSession {
        val session = register()
        val (watch, qr) = startWatch(upload)
        runBlocking { HttpSwimApi(baseUrl).claimWatchQrPairing(session.accessToken, WatchQrPayload.parse(qr).getOrThrow()) }
        check(watch.waitFor(20, TimeUnit.SECONDS) && watch.exitValue() == 0) { "The watch did not upload" }
        return session
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** A view model joined as MainActivity joins it, against the stub server unless another API is given. */
fun newViewModel(api: SwimApi = HttpSwimApi(Stubs.baseUrl)): SwimViewModel {
    StandInAndroidKeyStore.install()
    Stubs.ensureServer()
    return SwimViewModel(api, EncryptedAccountSessionStore(app), SharedPreferencesWorkoutCacheStore(app), SharedPreferencesWorkoutReportStore(app))
}

fun idle(millis: Long = 50) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Runs the main looper (and its clock) until the condition holds, for up to 15 s of real time. */
fun waitUntil(what: String, shown: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!runCatching(condition).getOrDefault(false)) {
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; ${shown()}")
        idle()
        Thread.sleep(10)
    }
}

fun SwimViewModel.signIn(session: AccountSession, password: String = "secret-pass") {
    authenticate(session.email, password, createAccount = false)
    waitUntil("sign-in", { state.value }) { state.value.session != null && !state.value.isWorking }
}

/** MainActivity under Robolectric, driven as a person and the page would drive it; [session] is restored at start. */
class AppScreen(session: AccountSession? = null, language: String? = null) {
    init {
        StandInAndroidKeyStore.install()
        session?.let { EncryptedAccountSessionStore(app).save(it) }
        language?.let { app.getSharedPreferences("swim-preferences", 0).edit().putString("language", it).commit() }
        Stubs.ensureServer()
        // Robolectric disposes each test's Choreographer; Compose keeps the main thread's frame
        // dispatcher from the first test unless it is dropped, and would then never recompose.
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }
            .get(null) as ThreadLocal<*>).remove()
        // A screen an earlier test left open would keep its composition running.
        open?.let { runCatching { it.controller.pause().stop().destroy() } }
        open = this
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init { idle() }

    companion object {
        private var open: AppScreen? = null
    }

    fun waitFor(what: String, condition: () -> Boolean) = waitUntil(what, { "dialogs: ${ShadowDialog.getShownDialogs()}; shown: ${texts()}; page: ${state()}" }, condition)

    val webView: WebView get() = find(activity.window.decorView) { it is WebView } as WebView
    val bridge: SwimWebBridge get() = shadowOf(webView).getJavascriptInterface("SwimNative") as SwimWebBridge

    /** The state the page reads, as the page's getState() returns it. */
    fun state() = JSONObject(bridge.getState())

    /** What native code last sent to the page. */
    val lastScript: String get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    private fun roots(): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun nodes(): List<SemanticsNode> = roots().mapNotNull { root -> find(root) { it is ViewRootForTest } as ViewRootForTest? }
        .flatMap { root -> root.semanticsOwner.rootSemanticsNode.let(::flatten) }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { it.contains(text) }

    private fun node(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>) =
        nodes().lastOrNull { node -> node.config.contains(action) && node.texts().any { it == label } }
            ?: throw AssertionError("No control \"$label\"; shown: ${texts()}")

    fun isEnabled(label: String) = !node(label, SemanticsActions.OnClick).config.contains(SemanticsProperties.Disabled)

    fun click(label: String) {
        val button = node(label, SemanticsActions.OnClick)
        assertFalse("\"$label\" is disabled", button.config.contains(SemanticsProperties.Disabled))
        button.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Ticks the form's one check box. */
    fun tick() {
        nodes().first { it.config.contains(SemanticsProperties.ToggleableState) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }
}
