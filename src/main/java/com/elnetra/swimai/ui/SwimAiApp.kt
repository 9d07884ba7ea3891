/*
 * Hosts the app's interface as a local web app inside a WebView, with native Compose dialogs for
 * sign-in, legal documents, feedback and account security. SwimAiApp picks the start URL: the
 * downloaded bundle when one is active, otherwise the packaged assets. createSwimWebView builds
 * the WebView with a SwimNative JavaScript bridge and a WebAppViewClient, and publish pushes each
 * state change into the page. The page confirms it is ready through the bridge. A 10-second
 * timeout, a failure report, a main-frame load error or a renderer crash each goes through
 * rollbackWebBundle, which changes the URL state and so reloads the page. Dialog visibility lives
 * in MutableState flags shared by bridge lambdas, effects and dialogs, and the scan-after-login
 * flag carries a QR scan request across sign-in.
 */
package com.elnetra.swimai.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Patterns
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.elnetra.swimai.BuildConfig
import com.elnetra.swimai.R
import com.elnetra.swimai.hybrid.SwimWebBridge
import com.elnetra.swimai.hybrid.WebAppProjection
import com.elnetra.swimai.hybrid.WebBundleStore
import com.elnetra.swimai.hybrid.WebBundleUpdater
import com.elnetra.swimai.hybrid.WebUpdateResult
import com.elnetra.swimai.network.LegalConsent
import com.elnetra.swimai.network.LegalDocuments
import com.elnetra.swimai.network.presentationError
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Both URLs use the WebViewAssetLoader origin. In createSwimWebView, /assets/ is served from the
 * packaged assets and /h5/ from the swim-web/current directory in internal storage.
 */
private const val bundledWebAppUrl = "https://appassets.androidplatform.net/assets/swim/index.html"
private const val updatedWebAppBaseUrl = "https://appassets.androidplatform.net/h5/index.html"

/**
 * Builds the URL for a downloaded bundle. A changed version yields a different URL, so the load
 * effect keyed on the URL reloads the page. For example, "42" gives
 * .../h5/index.html?bundleVersion=42, while null, "" or "  " give the plain base URL.
 */
internal fun cacheBustedUpdatedWebAppUrl(version: String?): String {
    val safeVersion = version?.takeIf(String::isNotBlank) ?: return updatedWebAppBaseUrl
    return "$updatedWebAppBaseUrl?bundleVersion=$safeVersion"
}

/**
 * A fixed light colour scheme wrapped around each native dialog, so the dialogs draw with these
 * colours rather than the surrounding theme's.
 */
private val AccountDialogColors = lightColorScheme(
    primary = Color(0xFF17304F),
    onPrimary = Color.White,
    surface = Color(0xFFFAFCFE),
    onSurface = Color(0xFF17233F),
    onSurfaceVariant = Color(0xFF526176),
    outline = Color(0xFF718096),
    error = Color(0xFFB3261E)
)

/**
 * Root composable. It owns every shared flag, creates the WebView once per revision, and runs the
 * effects for updates, boot timeout, QR scanning, sign-in transitions and publishing. Bridge
 * lambdas and the view client receive State objects, not values, so they read current data when
 * they fire long after composition.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SwimAiApp(viewModel: SwimViewModel) {
    val context = LocalContext.current
    // The language is collected as State so bridge callbacks and effects read the current choice
    // at call time.
    val store = remember { AppLanguageStore.from(context) }
    val language = store.language.collectAsState()
    val uiState by viewModel.state.collectAsState()
    // Callbacks that outlive a composition, such as the back handler and bridge lambdas, read this
    // holder so they see the newest UI state instead of a captured snapshot.
    val latestState = rememberUpdatedState(uiState)
    val webView = remember { mutableStateOf<WebView?>(null) }
    // The start URL is decided once per composition lifetime. recoverInterruptedBoot runs before
    // hasActiveBundle so the choice sees the store after recovery. Later changes come only from
    // the update effect and rollbackWebBundle.
    val webAppUrl = remember {
        val webBundleStore = WebBundleStore.from(context)
        webBundleStore.recoverInterruptedBoot()
        mutableStateOf(
            if (webBundleStore.hasActiveBundle()) {
                cacheBustedUpdatedWebAppUrl(webBundleStore.activeVersion())
            } else {
                bundledWebAppUrl
            }
        )
    }
    // Incremented after a renderer crash. The key block below then discards the AndroidView, and
    // its factory builds a fresh WebView.
    val revision = remember { mutableStateOf(0) }
    // The URL for which the page last confirmed readiness. The boot effect compares it with
    // webAppUrl after its 10 s wait.
    val readyUrl = remember { mutableStateOf<String?>(null) }
    // Read by the bridge and the view client so reports and errors from a URL that was already
    // replaced can be told apart from those of the current one.
    val latestWebAppUrl = rememberUpdatedState(webAppUrl.value)
    // One-shot trigger: set to true to start a scan, and reset by the scan effect as soon as it
    // runs.
    val watchQrScanRequested = remember { mutableStateOf(false) }
    // Dialog to show on first composition, if any.
    val initialDialog = remember<String?> { null }
    // Only "privacy" or "terms" become a legal page. With initialDialog null, this flag and the
    // ones below all start closed.
    val legalPage = remember {
        mutableStateOf(initialDialog.takeIf { it == "privacy" || it == "terms" })
    }
    val feedbackDialogVisible = remember { mutableStateOf(initialDialog == "feedback") }
    val securityDialogVisible = remember { mutableStateOf(initialDialog == "security") }
    val accountSecurityFromLogin = remember { mutableStateOf(false) }
    // Saveable, so an open account dialog and a pending scan-after-login request survive activity
    // recreation.
    val accountDialogVisible = rememberSaveable { mutableStateOf(initialDialog == "account") }
    val scanAfterLogin = rememberSaveable { mutableStateOf(false) }

    // The page handles back itself; without a page the secondary page or the report is closed.
    BackHandler(enabled = uiState.selectedWorkout != null || uiState.h5SecondaryPage != null) {
        // Reached only while a report or a secondary page is open. Otherwise back falls through to
        // the default handling.
        backAction(viewModel, webView, latestState)
    }
    // A new revision value makes Compose drop the old AndroidView and run the factory again, which
    // yields a new WebView, bridge and client.
    key(revision.value) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                createSwimWebView(
                    viewContext,
                    context,
                    viewModel,
                    store,
                    latestState,
                    language,
                    scanAfterLogin,
                    accountDialogVisible,
                    watchQrScanRequested,
                    legalPage,
                    feedbackDialogVisible,
                    accountSecurityFromLogin,
                    securityDialogVisible,
                    webAppUrl,
                    latestWebAppUrl,
                    readyUrl,
                    webView,
                    revision
                )
            }
        )
    }
    // Runs once per composition. Only an Updated result switches the URL. Any other result keeps
    // the current page, and the version in the new URL makes the load effect reload.
    LaunchedEffect(Unit) {
        // The manifest URL and public key come from build configuration. What the updater verifies
        // with them is inside WebBundleUpdater.
        if (WebBundleUpdater(context, BuildConfig.SWIM_WEB_UPDATE_MANIFEST_URL, BuildConfig.SWIM_WEB_UPDATE_PUBLIC_KEY).updateIfAvailable() is WebUpdateResult.Updated) {
            webAppUrl.value = cacheBustedUpdatedWebAppUrl(WebBundleStore.from(context).activeVersion())
        }
    }
    // Restarts whenever the view or the URL changes, which cancels the previous 10 s wait.
    // beginBoot marks a new boot attempt, and loadUrl runs only if the view is not already on that
    // URL, so the page the factory just loaded is not requested twice.
    LaunchedEffect(webView.value, webAppUrl.value) {
        WebBundleStore.from(context).beginBoot()
        webView.value?.let { view ->
            if (view.url != webAppUrl.value) view.loadUrl(webAppUrl.value)
        }
        // Example: the page reports ready at 3 s, so readyUrl equals webAppUrl and nothing
        // happens. If the URL changes at 4 s, this coroutine is cancelled and a fresh 10 s wait
        // begins for the new URL. If no ready report arrives, rollbackWebBundle runs.
        delay(10_000)
        // Roll back when the page has not reported ready for the current URL in time.
        if (readyUrl.value != webAppUrl.value) rollbackWebBundle(context, webAppUrl)
    }

    // Keyed on the trigger. Both the bridge and the post-login effect request a scan by setting it
    // to true.
    LaunchedEffect(watchQrScanRequested.value) {
        if (!watchQrScanRequested.value) return@LaunchedEffect
        // Reset first, so the next request changes the key again and restarts this effect.
        watchQrScanRequested.value = false
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val task = GmsBarcodeScanning.getClient(context, options).startScan()
        // A QR code with no raw value is reported as a scan failure with a retry message.
        // Otherwise its raw value is sent to the view model to claim the pairing.
        task.addOnSuccessListener { barcode ->
            val value = barcode.rawValue
            if (value != null) viewModel.claimWatchQrPairing(value)
            else viewModel.reportWatchQrScanFailure("未识别到有效二维码，请重试。")
        }
        // Scanner errors, such as an unavailable scanning module, reach the view model as the
        // fixed code SCANNER_UNAVAILABLE rather than as the exception text.
        task.addOnFailureListener { viewModel.reportWatchQrScanFailure("SCANNER_UNAVAILABLE") }
    }

    // When the view model reports that authentication is required, feedback and security dialogs
    // close and the account dialog opens.
    LaunchedEffect(uiState.authenticationRequired) {
        if (uiState.authenticationRequired) {
            feedbackDialogVisible.value = false
            securityDialogVisible.value = false
            accountDialogVisible.value = true
        }
    }

    // Closes the account dialog once a session exists. Example: scanning while signed out sets
    // scanAfterLogin. After sign-in this turns it into watchQrScanRequested = true, so the scan
    // starts without a second tap. The flag is then cleared.
    LaunchedEffect(uiState.session, accountDialogVisible.value) {
        if (accountDialogVisible.value && uiState.session != null) {
            accountDialogVisible.value = false
            watchQrScanRequested.value = scanAfterLogin.value
            scanAfterLogin.value = false
        }
    }

    // Holds the user id seen on the last run of the effect below, starting with the id present on
    // first composition.
    val previousAccount = remember { mutableStateOf(uiState.session?.userId) }
    // Clear per-account web storage when the signed-in user changes.
    LaunchedEffect(uiState.session?.userId) {
        // Storage is cleared only when a known user changes. Example: null to "a" (first sign-in)
        // keeps the keys; "a" to "b" or "a" to null clears them. The script removes keys with the
        // two prefixes from both localStorage and sessionStorage.
        if (previousAccount.value != null && previousAccount.value != uiState.session?.userId) {
            webView.value?.evaluateJavascript(
                "[localStorage,sessionStorage].forEach(s=>Object.keys(s).filter(k=>k.startsWith('v39-boundaries-')||k.startsWith('trend-pair-')).forEach(k=>s.removeItem(k)))",
                null
            )
        }
        previousAccount.value = uiState.session?.userId
    }

    // Re-publishes on every state or language change. publish uses optional chaining, so nothing
    // happens before the page defines SwimNativeUI. onPageFinished covers the first render after
    // each load.
    LaunchedEffect(uiState, language.value) {
        webView.value?.publish(latestState.value, language.value)
    }

    // The Unit key means dispose runs only when SwimAiApp leaves composition. WebViewDisposable
    // reads the holder at that moment, so it tears down whichever WebView is current then.
    DisposableEffect(Unit) { WebViewDisposable(webView) }

    // Each dialog is its own if, so several can be composed at once. For example, a legal page
    // opened from the account dialog is shown while the account dialog stays open.
    if (accountDialogVisible.value) {
        MaterialTheme(colorScheme = AccountDialogColors) {
            NativeAccountContent(
                viewModel,
                latestState,
                language,
                accountDialogVisible,
                legalPage,
                accountSecurityFromLogin,
                securityDialogVisible
            )
        }
    }

    legalPage.value?.let { page ->
        MaterialTheme(colorScheme = AccountDialogColors) {
            LegalDocumentContent(page, viewModel, language, legalPage)
        }
    }

    if (feedbackDialogVisible.value) {
        MaterialTheme(colorScheme = AccountDialogColors) {
            FeedbackContent(viewModel, language, feedbackDialogVisible)
        }
    }

    // Opened either from the web page (accountSecurityFromLogin false) or from "Forgot password"
    // in the account dialog (true). That value decides what the security dialog's return path
    // does.
    if (securityDialogVisible.value) {
        MaterialTheme(colorScheme = AccountDialogColors) {
            AccountSecurityContent(viewModel, accountDialogVisible, accountSecurityFromLogin, language, securityDialogVisible)
        }
    }
}

/**
 * Origin shared by both web app URLs. rollbackWebBundle builds its URLs from it.
 */
private const val AssetOrigin = "https://appassets.androidplatform.net"

/**
 * Builds the WebView inside the AndroidView factory. context is the factory's view context.
 * hostContext is the composable's LocalContext, used for rollback and sharing. The returned view
 * is already loading webAppUrl and is stored in webViewHolder.
 */
private fun createSwimWebView(
    context: Context,
    hostContext: Context,
    model: SwimViewModel,
    languageStore: AppLanguageStore,
    uiState: State<SwimUiState>,
    language: State<AppLanguage>,
    scanAfterLogin: MutableState<Boolean>,
    showNativeAuthentication: MutableState<Boolean>,
    watchQrScanRequested: MutableState<Boolean>,
    legalPage: MutableState<String?>,
    showFeedback: MutableState<Boolean>,
    accountSecurityFromLogin: MutableState<Boolean>,
    showAccountSecurity: MutableState<Boolean>,
    webAppUrl: MutableState<String>,
    activeWebUrl: State<String>,
    readyWebUrl: MutableState<String?>,
    webViewHolder: MutableState<WebView?>,
    revision: MutableState<Int>
): WebView {
    // Bundled pages are served from assets, downloaded bundles from internal storage.
    val assets = WebViewAssetLoader.Builder()
        .addPathHandler(
            "/assets/",
            WebViewAssetLoader.AssetsPathHandler(context)
        )
        .addPathHandler(
            "/h5/",
            WebViewAssetLoader.InternalStoragePathHandler(
                context,
                File(context.filesDir, "swim-web/current")
            )
        )
        .build()
    return WebView(context).apply {
        // JavaScript and DOM storage are required: the page is driven through evaluateJavascript,
        // and SwimAiApp clears localStorage and sessionStorage keys.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // File and content URL access are off, and mixed content is never allowed. Page files
        // reach the view only through the asset loader in shouldInterceptRequest.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.safeBrowsingEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = true
        // Exposed to the page as SwimNative. Each lambda only writes the shared flags or calls the
        // view model or store; the dialogs and effects in SwimAiApp react to those writes.
        addJavascriptInterface(
            SwimWebBridge(
                model,
                watchQrScanAction(uiState, scanAfterLogin, showNativeAuthentication, watchQrScanRequested),
                loginAction(scanAfterLogin, showNativeAuthentication),
                { legalPage.value = it },
                {
                    // Feedback needs an account. Without a session, the login dialog opens
                    // instead, and any pending scan-after-login request is dropped.
                    if (uiState.value.session == null) {
                        requestLogin(scanAfterLogin, showNativeAuthentication)
                    } else {
                        showFeedback.value = true
                    }
                },
                {
                    accountSecurityFromLogin.value = false
                    showAccountSecurity.value = true
                },
                { language.value.wireValue },
                languageSetter(languageStore),
                { url, status ->
                    // -1: the page failed to boot; the native bridge version: the page reported that it is ready.
                    if (url == activeWebUrl.value && status == -1) rollbackWebBundle(hostContext, webAppUrl)
                    // The bridge version confirms the active bundle version only when it comes from the URL
                    // currently requested. A late report from a page that was already replaced is
                    // ignored, as is a failure report.
                    if (url == activeWebUrl.value && status == WebBundleUpdater.NATIVE_BRIDGE_VERSION) {
                        // Example: the current URL is .../h5/index.html?bundleVersion=42 and the
                        // page reports that URL with the bridge version. readyWebUrl becomes that
                        // URL, so the 10 s check in SwimAiApp does not roll back.
                        readyWebUrl.value = url
                        // If the store has an active version, that version is confirmed. For the
                        // bundled assets this step is skipped, and only readyWebUrl is updated.
                        WebBundleStore.from(context).activeVersion()
                            ?.let { WebBundleStore.from(context).confirmReady(it) }
                    }
                },
                shareSummaryAction(hostContext)
            ),
            "SwimNative"
        )
        // The default chrome client. Multiple windows are disabled in the settings above.
        webChromeClient = WebChromeClient()
        // The client shares the URL, revision and holder states with SwimAiApp so it can roll
        // back, rebuild the view after a crash, and publish after each load.
        webViewClient = WebAppViewClient(
            assets, webViewHolder, readyWebUrl, hostContext, webAppUrl, revision, activeWebUrl, uiState, language
        )
        // Marks a boot attempt before the first load. The load effect in SwimAiApp does the same
        // for later URL changes.
        WebBundleStore.from(context).beginBoot()
        loadUrl(webAppUrl.value)
        // The holder is set last. Setting it restarts the load/timeout effect and enables back
        // handling and publishing for this view.
        webViewHolder.value = this
    }
}

// Falls back to the previous bundle, or to the bundled assets, when the downloaded bundle fails.
private fun rollbackWebBundle(context: Context, currentUrl: MutableState<String>) {
    // Only the downloaded bundle can be rolled back. A query string is ignored, so
    // .../h5/index.html?bundleVersion=42 qualifies, while the bundled assets URL returns at once.
    if (currentUrl.value.substringBefore('?') != "$AssetOrigin/h5/index.html") return
    val store = WebBundleStore.from(context)
    // The store decides what rollback restores. The next lines only read its resulting state.
    store.rollback()
    // Writing the URL state restarts the load effect in SwimAiApp, which loads the new URL and
    // starts a fresh 10 s readiness wait.
    currentUrl.value = if (store.hasActiveBundle()) {
        cacheBustedUpdatedWebAppUrl(store.activeVersion())
    } else {
        "$AssetOrigin/assets/swim/index.html"
    }
}

private fun requestWatchQrScan(
    latestState: State<SwimUiState>,
    scanAfterLogin: MutableState<Boolean>,
    accountDialogVisible: MutableState<Boolean>,
    watchQrScanRequested: MutableState<Boolean>
) {
    // Without a session the scan request opens login with the scan-after-login flag set.
    // requestLogin clears that flag instead.
    if (latestState.value.session == null) {
        scanAfterLogin.value = true
        accountDialogVisible.value = true
    } else {
        // Signed in: the scan effect in SwimAiApp starts the ML Kit scanner directly.
        watchQrScanRequested.value = true
    }
}

/**
 * A plain login request. Clearing scanAfterLogin keeps an earlier scan request from firing after
 * this sign-in.
 */
private fun requestLogin(
    scanAfterLogin: MutableState<Boolean>,
    accountDialogVisible: MutableState<Boolean>
) {
    scanAfterLogin.value = false
    accountDialogVisible.value = true
}

/**
 * Opens the system share sheet with plain text. Any exception from startActivity is swallowed by
 * runCatching, so a failed share leaves the app unchanged.
 */
private fun Context.shareTrainingSummary(
    chooserTitle: String,
    text: String
) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    runCatching {
        startActivity(Intent.createChooser(intent, chooserTitle))
    }
}

/**
 * Called by BackHandler only while a report or secondary page is open.
 */
private fun backAction(
    model: SwimViewModel,
    webViewHolder: MutableState<WebView?>,
    uiState: State<SwimUiState>
) {
    // A loaded web app handles back navigation itself.
    val handled = webViewHolder.value != null
    // Whenever a WebView exists, back is delegated to the page's handleBack and counts as handled,
    // even if the page defines no handler. Only without a WebView does native code close the
    // secondary page first, then the workout report.
    webViewHolder.value?.evaluateJavascript("window.SwimNativeUI?.handleBack?.()", null)
    if (!handled) {
        if (uiState.value.h5SecondaryPage != null) model.setH5SecondaryPage(null)
        else model.closeWorkoutReport()
    }
}

private fun WebView.publish(uiState: SwimUiState, language: AppLanguage) {
    // WebAppProjection encodes the state and language into a string. JSONObject.quote turns that
    // string into an escaped JavaScript string literal, so the page's render receives it as one
    // string argument.
    evaluateJavascript(
        "window.SwimNativeUI?.render(" +
            JSONObject.quote(WebAppProjection.encode(uiState, language.wireValue)) + ")",
        null
    )
}

@Composable
private fun NativeAccountContent(
    model: SwimViewModel,
    uiState: State<SwimUiState>,
    language: State<AppLanguage>,
    showNativeAuthentication: MutableState<Boolean>,
    legalPage: MutableState<String?>,
    accountSecurityFromLogin: MutableState<Boolean>,
    showAccountSecurity: MutableState<Boolean>
) {
    // Connects the dialog to the view model and flags. Reading uiState.value here makes the dialog
    // recompose when isWorking or error changes. The code request and legal loading read the
    // language at call time.
    NativeAccountDialog(
        uiState.value.isWorking,
        uiState.value.error,
        { showNativeAuthentication.value = false },
        { email, password, signUp, consent, code ->
            model.authenticate(email, password, signUp, consent, code)
        },
        { email -> sendRegistrationCode(model, language, email) },
        { model.clearAuthenticationError() },
        { fetchLegalDocuments(model, language) },
        { legalPage.value = it },
        {
            // "Forgot password": the account dialog closes and account security opens with
            // fromLogin set, so its return callback can reopen sign-in.
            showNativeAuthentication.value = false
            accountSecurityFromLogin.value = true
            showAccountSecurity.value = true
        },
        language.value
    )
}

@Composable
private fun LegalDocumentContent(
    page: String,
    model: SwimViewModel,
    language: State<AppLanguage>,
    legalPage: MutableState<String?>
) {
    // The legal page loads its text through fetchLegalDocuments, and closing clears legalPage,
    // which removes this dialog.
    LegalDocumentDialog(
        page,
        { fetchLegalDocuments(model, language) },
        language.value,
        { legalPage.value = null }
    )
}

@Composable
private fun FeedbackContent(
    model: SwimViewModel,
    language: State<AppLanguage>,
    showFeedback: MutableState<Boolean>
) {
    // Closing only clears the feedback flag. The dialog uses the view model directly for
    // everything else.
    FeedbackDialog(
        model,
        language.value,
        { showFeedback.value = false }
    )
}

@Composable
private fun AccountSecurityContent(
    model: SwimViewModel,
    showNativeAuthentication: MutableState<Boolean>,
    accountSecurityFromLogin: MutableState<Boolean>,
    language: State<AppLanguage>,
    showAccountSecurity: MutableState<Boolean>
) {
    AccountSecurityDialog(
        model,
        accountSecurityFromLogin.value,
        language.value,
        { showAccountSecurity.value = false },
        {
            // Return path: close security and reopen the account dialog.
            showAccountSecurity.value = false
            showNativeAuthentication.value = true
        }
    )
}

private fun accountEmail(state: MutableState<String>): String {
    return state.value
}

private fun passwordValue(state: MutableState<String>): String {
    return state.value
}

private fun confirmPasswordValue(state: MutableState<String>): String {
    return state.value
}

private fun codeValue(state: MutableState<String>): String {
    return state.value
}

private fun resendCountdown(state: MutableState<Int>): Int {
    return state.value
}

private fun setResendCountdown(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun isSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSending(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun nativeAccountDialog_lambda_19(state: MutableState<String>): String {
    return state.value
}

private fun nativeAccountDialog_lambda_22(state: MutableState<String>): String {
    return state.value
}

private fun isRegisterMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRegisterMode(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun isAgreed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAgreed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun documentsValue(state: MutableState<LegalDocuments?>): LegalDocuments? {
    return state.value
}

private fun documentsErrorValue(state: MutableState<String?>): String? {
    return state.value
}

// Dialog header: logo plus a title that depends on whether the user is creating an account.
@Composable
private fun AccountDialogTitle(
    language: AppLanguage,
    isRegistering: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.swimiyo_logo),
            contentDescription = "Swimiyo",
            modifier = Modifier
                .width(174.dp)
                .height(58.dp)
        )
        val registering = isRegisterMode(isRegistering)
        Text(
            text = text(
                language,
                if (registering) "创建账号" else "登录 Swimiyo",
                if (registering) "Create account" else "Sign in to Swimiyo",
            ),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// A new e-mail invalidates the entered code and any earlier errors.
private fun onEmailChanged(
    email: MutableState<String>,
    code: MutableState<String>,
    submitError: MutableState<String?>,
    verifyError: MutableState<String?>,
    onDone: () -> Unit
) = { it: String ->
    setEmail(email, it)
    setVerificationCode(code, "")
    setSubmitError(submitError, null)
    setVerifyError(verifyError, null)
    onDone()
}

private fun onPasswordChanged(
    password: MutableState<String>,
    onDone: () -> Unit
) = { it: String ->
    setPassword(password, it)
    onDone()
}

private fun onSubmitClicked(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    verifyError: MutableState<String?>,
    submitError: MutableState<String?>,
    onSendCode: suspend (String) -> Unit,
    language: AppLanguage,
    email: MutableState<String>,
    cooldown: MutableState<Int>
): () -> Unit = {
    setSending(sending, true)
    setVerifyError(verifyError, null)
    setSubmitError(submitError, null)
    scope.launch {
        // The sending state is handed to sendVerificationCode, which is the only place this request
        // can update it after launch.
        sendVerificationCode(onSendCode, language, email, cooldown, verifyError, submitError, sending)
    }
}

/**
 * Label precedence: "sending" first, then the remaining cooldown seconds, then the idle text. For
 * example, with sending false and countdown 42, the English text is "Resend in 42s".
 */
@Composable
private fun RowScope.sendCodeLabel(
    language: AppLanguage,
    sending: MutableState<Boolean>,
    countdown: MutableState<Int>
) = Text(
    text(
        language,
        if (isSending(sending)) "\u6b63\u5728\u53d1\u9001\u2026"
        else if (resendCountdown(countdown) > 0) "${resendCountdown(countdown)} \u79d2\u540e\u91cd\u53d1"
        else "\u53d1\u9001\u9a8c\u8bc1\u7801",
        if (isSending(sending)) "Sending\u2026"
        else if (resendCountdown(countdown) > 0) "Resend in ${resendCountdown(countdown)}s"
        else "Send code"
    )
)

/**
 * Sign-in needs only a non-busy dialog, a valid e-mail and a password length within 1..128 as
 * measured by passwordCharacters. Example: registering with a valid password, an identical
 * confirmation, the code "12345678", the box ticked and documents loaded enables the button. A
 * 7-digit code keeps it disabled.
 */
@Composable
private fun submitButton(
    busy: Boolean,
    ready: Boolean,
    onSubmit: (String, String, Boolean, LegalConsent?, String?) -> Unit,
    email: MutableState<String>,
    isRegister: MutableState<Boolean>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    verificationCode: MutableState<String>,
    agreed: MutableState<Boolean>,
    documents: MutableState<LegalDocuments?>,
    language: AppLanguage
) {
    // Registering also needs a valid new password, a matching confirmation, an 8-character code and accepted documents.
    val canSubmit = !busy && ready && passwordCharacters(
        passwordValue(password)
    ) in 1..128 && (!isRegisterMode(isRegister) || validNewPasswordLength(passwordValue(password)) && passwordValue(
        password
    ) == confirmPasswordValue(confirmPassword) && codeValue(
        verificationCode
    ).length == 8 && isAgreed(agreed) && documentsValue(documents) != null)
    // The click lambda holds the MutableState objects, not their values, so submitAccount reads
    // the fields as they are at click time even though it is only rebuilt when the remember keys
    // change.
    Button(
        onClick = remember(onSubmit, email, isRegister) {
            { submitAccount(onSubmit, email, password, isRegister, documents, verificationCode) }
        }, modifier = Modifier.height(46.dp), enabled = canSubmit,
        shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF17304F),
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFE0E6EE),
            disabledContentColor = Color(0xFF526176)
        )
    ) { buttonLabel(language, isRegister) }
}

/**
 * Sends the e-mail and password as entered, without trimming.
 */
private fun submitAccount(
    onSubmit: (String, String, Boolean, LegalConsent?, String?) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    isRegister: MutableState<Boolean>,
    documents: MutableState<LegalDocuments?>,
    code: MutableState<String>
) {
    // Consent and code are sent only when registering. Sign-in passes null for both. If documents
    // are missing, the consent is null as well.
    val registering = isRegisterMode(isRegister)
    onSubmit(
        accountEmail(email),
        passwordValue(password),
        registering,
        if (registering) documentsValue(documents)?.consent else null,
        if (registering) codeValue(code) else null
    )
}

/**
 * Confirm-button label, chosen by register mode.
 */
@Composable
private fun RowScope.buttonLabel(
    language: AppLanguage,
    isRegister: MutableState<Boolean>
) =
    Text(
        text(
            language,
            if (isRegisterMode(isRegister)) "\u521b\u5efa\u8d26\u53f7" else "\u767b\u5f55",
            if (isRegisterMode(isRegister)) "Create account" else "Sign in"
        )
    )

/**
 * Label for the mode-switch button, chosen by register mode.
 */
@Composable
private fun RowScope.switchModeLabel(
    language: AppLanguage,
    isRegister: MutableState<Boolean>
) =
    Text(
        text(
            language,
            if (isRegisterMode(isRegister)) "\u5df2\u6709\u8d26\u53f7\uff0c\u53bb\u767b\u5f55" else "\u6ca1\u6709\u8d26\u53f7\uff0c\u521b\u5efa",
            if (isRegisterMode(isRegister)) "Already have an account? Sign in" else "No account? Create one"
        )
    )

internal fun currentLanguage(state: State<AppLanguage>) =
    state.value

private fun readUiState(state: State<SwimUiState>) = state.value
private fun readUiStateSecond(state: State<SwimUiState>) = state.value
internal fun setWebView(state: MutableState<WebView?>, value: WebView) = state.let { it.value = value }
private fun setSwimText(state: MutableState<String>, value: String) = run { state.value = value }
internal fun setSwimUrl(state: MutableState<String>, value: String) = state.let { it.value = value }
internal fun swimUrl(state: State<String>) = state.value
private fun setSwimError(state: MutableState<String?>, value: String?) = run { state.value = value }
private fun setSwimNotice(state: MutableState<String?>, value: String?) = run { state.value = value }
private fun setEmail(state: MutableState<String>, value: String) = run { state.value = value }
private fun setPassword(state: MutableState<String>, value: String) = run { state.value = value }
private fun setConfirmPassword(state: MutableState<String>, value: String) = run { state.value = value }
private fun setVerificationCode(state: MutableState<String>, value: String) = run { state.value = value }
internal fun setSubmitError(state: MutableState<String?>, value: String?) = run { state.value = value }
internal fun setVerifyError(state: MutableState<String?>, value: String?) = run { state.value = value }
private fun setDocuments(state: MutableState<LegalDocuments?>, value: LegalDocuments?) = run { state.value = value }
private fun setFormMessage(state: MutableState<String?>, value: String?) = run { state.value = value }

// Sign-in / registration dialog: form state, resend cooldown and legal-document loading.
@Composable
private fun NativeAccountDialog(
    isWorking: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onAuthenticate: (String, String, Boolean, LegalConsent?, String?) -> Unit,
    requestCode: suspend (String) -> Unit,
    clearError: () -> Unit,
    loadLegal: suspend () -> LegalDocuments?,
    onReadLegal: (String) -> Unit,
    onRecover: () -> Unit,
    language: AppLanguage
) {
    // Only the e-mail and, below, the register-mode flag are saveable. Passwords, code, cooldown
    // and errors are reset when the dialog is recreated.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val confirmationState = remember { mutableStateOf("") }
    var confirmation by confirmationState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val cooldownState = remember { mutableStateOf(0) }
    var cooldown by cooldownState
    // Despite its name, this is true while a code request is in flight. sendVerificationCode
    // clears it in finally, and it feeds busy.
    val codeSentState = remember { mutableStateOf(false) }
    var codeSent by codeSentState
    val codeNoticeState = remember { mutableStateOf<String?>(null) }
    var codeNotice by codeNoticeState
    val codeErrorState = remember { mutableStateOf<String?>(null) }
    var codeError by codeErrorState
    val scope = rememberCoroutineScope()
    // The dialog is locked while authenticating or while a code request is in flight.
    val busy = isWorking || codeSent
    // Keyed on the value, so each decrement restarts the effect. Starting at 60, it ticks down
    // once per second to 0, after which the send button is enabled again.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }
    val createAccountState = rememberSaveable { mutableStateOf(false) }
    var createAccount by createAccountState
    // 同意状态绑定账号创建会话本身，切换登录/注册时会被清除，需要再次主动勾选。
    val privacyAcceptedState = remember { mutableStateOf(false) }
    var privacyAccepted by privacyAcceptedState
    // 文档只在切换到注册时加载，登录界面不发起法律文档请求。
    // 加载失败时记录独立的错误状态。
    val legalState = remember { mutableStateOf<LegalDocuments?>(null) }
    var legal by legalState
    val legalErrorState = remember { mutableStateOf<String?>(null) }
    var legalError by legalErrorState
    // Runs on first composition and on every mode switch. It clears passwords, code, notices, the
    // server error and consent before anything else, so nothing entered in one mode carries into
    // the other.
    LaunchedEffect(createAccount) {
        password = ""
        confirmation = ""
        code = ""
        codeNotice = null
        codeError = null
        clearError()
        // 切换登录/注册时同意状态一并清除。
        privacyAccepted = false
        // Sign-in mode stops here. Legal documents are requested only in register mode.
        if (!createAccount) return@LaunchedEffect
        legal = null
        legalError = null
        try {
            // Two failure paths: a null result means no documents for this language, and an
            // exception means loading failed. Switching back to sign-in cancels the load through
            // the effect key.
            legal = loadLegal()
            if (legal == null) {
                legalError = text(language, "当前语言的隐私政策和用户协议暂不可用，暂不能注册。", "The Privacy Policy and Terms of Service are unavailable in this language, so registration is unavailable.")
            }
        } catch (cancelled: CancellationException) {
            // 协程取消时必须重抛，否则协作式取消失效。
            throw cancelled
        } catch (e: Exception) {
            legalError = text(language, "文档加载失败，请切换后重试。", "Couldn't load the documents. Please try again.")
        }
    }
    // Validated on the trimmed text, so surrounding spaces do not make the address invalid.
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(
        email.trim()
    ).matches()
    // Dismissing the dialog is ignored while busy, so a running request cannot lose its dialog.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            submitButton(
                busy = busy,
                ready = emailValid,
                onSubmit = onAuthenticate,
                email = emailState,
                isRegister = createAccountState,
                password = passwordState,
                confirmPassword = confirmationState,
                verificationCode = codeState,
                agreed = privacyAcceptedState,
                documents = legalState,
                language = language
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    createAccount = !createAccount
                },
                enabled = !busy,
                modifier = Modifier.height(46.dp)
            ) {
                switchModeLabel(
                    language = language,
                    isRegister = createAccountState
                )
            }
        },
        title = {
            AccountDialogTitle(
                language = language,
                isRegistering = createAccountState
            )
        },
        text = {
            NativeAccountDialogContent(
                language = language,
                busy = busy,
                loading = isWorking,
                emailValid = emailValid,
                serverError = error,
                scope = scope,
                emailState = emailState,
                passwordState = passwordState,
                confirmPasswordState = confirmationState,
                emailCodeState = codeState,
                emailCodeErrorState = codeNoticeState,
                codeErrorState = codeErrorState,
                registerModeState = createAccountState,
                docsAgreedState = privacyAcceptedState,
                documentsState = legalState,
                documentsErrorState = legalErrorState,
                cooldownState = cooldownState,
                codeSendingState = codeSentState,
                onClearErrors = clearError,
                onSendCode = { _, onResult ->
                    scope.launch {
                        // The first argument passed in by the content is ignored.
                        // sendVerificationCode reads the e-mail state itself, writes the notice,
                        // error and cooldown states, and clears the sending flag.
                        sendVerificationCode(requestCode, language, emailState, cooldownState, codeNoticeState, codeErrorState, codeSentState)
                        // codeError reads codeErrorState after the request finished, so the
                        // content callback gets null on success or the error sendVerificationCode
                        // stored.
                        onResult(codeError)
                    }
                },
                onForgotPassword = onRecover,
                onOpenDocument = onReadLegal
            )
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = Color(0xFFFAFCFE),
        titleContentColor = Color(0xFF17233F),
        textContentColor = Color(0xFF5E6B7C),
        tonalElevation = 0.dp
    )
}

// Body of the NativeAccountDialog: email, password, register-mode fields,
// agreement checkbox and error texts. The state is owned by the dialog.
@Composable
private fun NativeAccountDialogContent(
    language: AppLanguage,
    busy: Boolean,
    loading: Boolean,
    emailValid: Boolean,
    serverError: String?,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    emailCodeState: MutableState<String>,
    emailCodeErrorState: MutableState<String?>,
    codeErrorState: MutableState<String?>,
    registerModeState: MutableState<Boolean>,
    docsAgreedState: MutableState<Boolean>,
    documentsState: MutableState<*>,
    documentsErrorState: MutableState<String?>,
    cooldownState: MutableState<Int>,
    codeSendingState: MutableState<Boolean>,
    onClearErrors: () -> Unit,
    onSendCode: (String, (String?) -> Unit) -> Unit,
    onForgotPassword: () -> Unit,
    onOpenDocument: (String) -> Unit,
) {
    var email by emailState
    var password by passwordState
    var registerConfirmPassword by confirmPasswordState
    var emailCode by emailCodeState
    var emailCodeError by emailCodeErrorState
    var codeError by codeErrorState
    val registerMode by registerModeState
    var docsAgreed by docsAgreedState
    val documents by documentsState
    val documentsError by documentsErrorState
    var cooldown by cooldownState
    var codeSending by codeSendingState

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = text(
                language,
                "在手机上查看和复盘你的 Apple Watch 游泳训练。",
                "View and review your Apple Watch swim workouts on your phone.",
            ),
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )

        // A new address clears the entered code, both code messages and the server error, because
        // a code sent to the old address does not apply.
        OutlinedTextField(
            value = email,
            onValueChange = {
                email = it
                emailCode = ""
                emailCodeError = null
                codeError = null
                onClearErrors()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            label = { Text(text(language, "邮箱", "Email")) },
        )
        val passwordLabel = text(
            language,
            if (registerMode) "密码（6–128 个字符）" else "密码",
            if (registerMode) "Password (6–128 characters)" else "Password",
        )
        // Register mode shows the local length check under the password.
        val newPasswordLengthError = if (registerMode) {
            // newPasswordLengthError returns the local message for the current password, shown
            // under the field only in register mode.
            newPasswordLengthError(password, language)
        } else {
            null
        }
        AccountPasswordField(
            label = passwordLabel,
            value = password,
            enabled = !busy,
            language = language,
            errorText = newPasswordLengthError,
            onValueChange = {
                password = it
                onClearErrors()
            },
        )
        if (registerMode) {
            Text(
                text = text(
                    language,
                    "建议使用较长的短语，避免常见密码或连续字符。",
                    "Try a longer passphrase. Avoid common passwords and predictable sequences.",
                ),
                fontSize = 12.sp,
            )
            AccountPasswordField(
                label = text(language, "确认密码", "Confirm password"),
                value = registerConfirmPassword,
                enabled = !busy,
                language = language,
                onValueChange = { registerConfirmPassword = it },
            )
            // Mismatch feedback while the user types the confirmation.
            if (
                registerConfirmPassword.isNotEmpty() &&
                password != registerConfirmPassword
            ) {
                Text(
                    text = text(
                        language,
                        "两次密码不一致",
                        "Passwords don't match",
                    ),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // 8-digit email code; only ASCII digits are kept.
            OutlinedTextField(
                value = emailCode,
                onValueChange = { emailCode = it.filter { c -> c in '0'..'9' }.take(8) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                label = {
                    Text(
                        text = text(language, "邮箱验证码（8 位）", "Email code (8 digits)"),
                    )
                },
            )
            // Marks sending and clears old messages before asking the dialog to send. The callback
            // always clears codeSending, then starts a 60 s cooldown on success or picks a
            // localized message on failure.
            TextButton(
                onClick = {
                    codeSending = true
                    codeError = null
                    emailCodeError = null
                    onSendCode(email.trim()) { message ->
                        codeSending = false
                        if (message == null) {
                            // A null message means the code was sent. The button stays disabled
                            // while cooldown is non-zero; the dialog counts it down.
                            cooldown = 60
                        } else {
                            // The match is case-insensitive. Any message containing one of the
                            // three markers, for example "Too Many requests", is shown as the
                            // hourly-limit text. Anything else is shown as the generic send
                            // failure.
                            val lower = message.lowercase()
                            codeError = if (
                                lower.contains("password try") ||
                                lower.contains("password_attempts_exhausted") ||
                                lower.contains("too many")
                            ) {
                                text(
                                    language,
                                    "已达到发送上限（每小时 3 次），请 1 小时后再试。",
                                    "Too many attempts (3 per hour). Try again in 1 hour.",
                                )
                            } else {
                                text(language, "发送失败，请稍后重试。", "Couldn't send. Try again later.")
                            }
                        }
                    }
                },
                enabled = !busy && emailValid && docsAgreed && documents != null && cooldown == 0,
            ) {
                sendCodeLabel(language, codeSendingState, cooldownState)
            }
            emailCodeError?.let { message ->
                Text(
                    text = message,
                    fontSize = 12.sp,
                )
            }
            // userFacingError gets the stored message and a Chinese/English fallback pair for what
            // to display.
            codeError?.let { message ->
                Text(
                    text = userFacingError(
                        language,
                        message,
                        "发送失败，请稍后重试。",
                        "Couldn't send. Try again later.",
                    ),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
        }
        // Password recovery is offered only in sign-in mode, and it is disabled only while
        // authentication runs.
        if (!registerMode) {
            TextButton(
                onClick = onForgotPassword,
                enabled = !loading,
            ) {
                Text(
                    text = text(language, "忘记密码", "Forgot password?"),
                )
            }
        }
        // Age / Privacy / Terms agreement, shown in register mode.
        if (registerMode) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The box stays disabled until documents have loaded. submitButton and the
                // send-code button both require documents != null as well.
                Checkbox(
                    checked = docsAgreed,
                    onCheckedChange = { docsAgreed = it },
                    enabled = documents != null && !loading,
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    text = text(
                        language,
                        "我已年满 18 周岁，并已阅读和同意隐私政策及用户协议。",
                        "I’m 18 or older and have read and agree to the Privacy Policy and Terms of Service.",
                    ),
                    fontSize = 12.sp,
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons set legalPage through onOpenDocument, which opens
                // LegalDocumentContent on top of this dialog.
                TextButton(onClick = { onOpenDocument("privacy") }) {
                    Text(
                        text = text(language, "隐私政策", "Privacy Policy"),
                    )
                }
                TextButton(onClick = { onOpenDocument("terms") }) {
                    Text(
                        text = text(language, "用户协议", "Terms of Service"),
                    )
                }
            }
            documentsError?.let { message ->
                Text(
                    text = message,
                    fontSize = 12.sp,
                )
            }
            // Neither documents nor an error means the load started by the mode-switch effect is
            // still running.
            if (documents == null && documentsError == null) {
                Text(
                    text = text(language, "正在加载文档…", "Loading documents…"),
                    fontSize = 12.sp,
                )
            }
        }
        // The format hint appears only after something was typed, so an empty field shows no
        // error.
        if (email.isNotBlank() && !emailValid) {
            Text(
                text = text(language, "请输入有效的邮箱地址", "Enter a valid email address."),
                color = Color(0xFFB85A42),
                fontSize = 12.sp,
            )
        }
        // Submit-time server error.
        serverError?.let { message ->
            Text(
                text = userFacingError(
                    language,
                    message,
                    if (registerMode) "暂时无法创建账号，请重试。" else "暂时无法登录，请重试。",
                    if (registerMode) "Couldn't create your account. Try again." else "Couldn't sign in. Try again.",
                ),
                color = Color(0xFFB85A42),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Serves web app files through the asset loader, recovers from renderer crashes and main-frame
 * load errors by rolling back, publishes state after each local page load, and cancels navigation
 * requests the page starts.
 */
private class WebAppViewClient(
    private val loader: WebViewAssetLoader,
    private val webViewState: MutableState<WebView?>,
    private val readyUrlState: MutableState<String?>,
    private val context: Context,
    private val webAppUrlState: MutableState<String>,
    private val webViewGenerationState: MutableState<Int>,
    private val latestWebAppUrlState: State<String>,
    private val latestUiState: State<SwimUiState>,
    private val languageState: State<AppLanguage>,
) : WebViewClient() {
    /**
     * Requests outside the loader's origin and paths get null, so the WebView handles them itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(request.url)

    /**
     * Order matters. The dead view is destroyed and dropped from the holder, readiness is reset,
     * the bundle may roll back, and only then does the revision bump make the factory build a new
     * WebView for the resulting URL.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        view.destroy()
        webViewState.value = null
        readyUrlState.value = null
        rollbackWebBundle(context, webAppUrlState)
        webViewGenerationState.value = webViewGenerationState.value + 1
        // Returning true tells the system the crash was handled, so the app process is not killed
        // along with the renderer.
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only a main-frame failure of the URL currently requested rolls back. Errors for
        // subresources or for a URL that was already replaced are ignored.
        if (request.isForMainFrame && request.url.toString() == latestWebAppUrlState.value) {
            rollbackWebBundle(context, webAppUrlState)
        }
    }

    /**
     * Publishes right after a local page finishes loading, because earlier publish calls ran
     * before the page defined its render function.
     */
    override fun onPageFinished(view: WebView, url: String) {
        // Example: .../h5/index.html?bundleVersion=42 matches after the query is stripped. Any
        // other URL returns without publishing.
        val isLocalWebApp = url == bundledWebAppUrl ||
            url.substringBefore('?') == updatedWebAppBaseUrl
        if (!isLocalWebApp) return
        view.publish(latestUiState.value, languageState.value)
    }

    // All navigation away from the loaded page is blocked.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}

/**
 * Disposal result for SwimAiApp's DisposableEffect. It tears down whichever WebView the holder has
 * at dispose time. After a renderer crash the holder may be null, and then nothing is done.
 */
private class WebViewDisposable(private val webViewState: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        val view = webViewState.value
        if (view != null) {
            // The bridge is removed before the view is stopped and destroyed.
            view.removeJavascriptInterface("SwimNative")
            view.stopLoading()
            view.destroy()
        }
    }
}

/**
 * Reads the language at call time, so documents match the language current when the request
 * starts.
 */
private suspend fun fetchLegalDocuments(viewModel: SwimViewModel, language: State<AppLanguage>): LegalDocuments? {
    return viewModel.legalDocuments(language.value)
}

/**
 * Stores the language value the page sends through the bridge. AppLanguageStore interprets the
 * string.
 */
private fun languageSetter(store: AppLanguageStore): (String) -> Unit = { updated ->
    store.set(updated)
}

/**
 * Bridge login action. Like requestLogin, it clears any pending scan-after-login request.
 */
private fun loginAction(
    scanAfterLogin: MutableState<Boolean>,
    accountDialogVisible: MutableState<Boolean>,
): () -> Unit = {
    requestLogin(scanAfterLogin, accountDialogVisible)
}

/**
 * Sends the e-mail exactly as passed, together with the current language.
 */
private suspend fun sendRegistrationCode(viewModel: SwimViewModel, language: State<AppLanguage>, email: String) {
    viewModel.requestRegistrationCode(email, language.value)
}

/**
 * Shared code-request routine. It writes its results into the states it is given: cooldown and
 * notice on success, the error on failure, and the sending flag in every case.
 */
private suspend fun sendVerificationCode(
    requestCode: suspend (String) -> Unit,
    language: AppLanguage,
    email: MutableState<String>,
    cooldown: MutableState<Int>,
    codeNotice: MutableState<String?>,
    codeError: MutableState<String?>,
    codeSending: MutableState<Boolean>,
) {
    try {
        // The e-mail is read from the state as typed, without trimming.
        requestCode(email.value)
        // The cooldown and notice are set only after requestCode returns without throwing.
        cooldown.value = 60
        codeNotice.value = text(
            language,
            "如符合条件，验证码会发送到该邮箱，10 分钟内有效。没收到请检查垃圾邮件，或稍后重发。",
            "If eligible, a code will arrive shortly and expire in 10 minutes. Check spam or try again later.",
        )
    } catch (throwable: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Other exceptions
        // become the text from presentationError.
        if (throwable is CancellationException) throw throwable
        codeError.value = throwable.presentationError()
    } finally {
        // In finally, so the sending flag is also cleared on failure and on cancellation, which
        // re-enables the dialog.
        codeSending.value = false
    }
}

/**
 * Bridge share action: forwards the title and text to shareTrainingSummary using the host context.
 */
private fun shareSummaryAction(context: Context): (String, String) -> Unit = { title, text ->
    context.shareTrainingSummary(title, text)
}

/**
 * Bridge scan action. It defers to requestWatchQrScan, which reads the latest session through
 * latestState at call time.
 */
private fun watchQrScanAction(
    latestState: State<SwimUiState>,
    scanAfterLogin: MutableState<Boolean>,
    accountDialogVisible: MutableState<Boolean>,
    watchQrScanRequested: MutableState<Boolean>,
): () -> Unit = {
    requestWatchQrScan(
        latestState = latestState,
        scanAfterLogin = scanAfterLogin,
        accountDialogVisible = accountDialogVisible,
        watchQrScanRequested = watchQrScanRequested,
    )
}
