package com.elnetra.swimai

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import com.elnetra.swimai.standin.StandInAndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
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

    /** Starts the watch stand-in: it shows a pairing QR, confirms the claim and uploads the workouts. */
    fun startWatch(upload: File = File(dir, "workouts.json")): Process =
        ProcessBuilder("node", File(dir, "watch.js").path, "pair", "--server", baseUrl, "--upload", upload.path)
            .redirectErrorStream(true).start().also { watch ->
                val line = watch.inputStream.bufferedReader().readLine()
                check(line?.startsWith("QR: ") == true) { "The watch stand-in failed: $line" }
            }
}

/** MainActivity under Robolectric, driven as a person and the page would drive it. */
class AppScreen {
    init {
        StandInAndroidKeyStore.install()
        Stubs.ensureServer()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init { idle() }

    fun idle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; shown: ${texts()}; page: ${state()}")
            idle()
            Thread.sleep(10)
        }
    }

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
