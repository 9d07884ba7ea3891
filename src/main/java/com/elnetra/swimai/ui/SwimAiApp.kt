package com.elnetra.swimai.ui

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.elnetra.swimai.hybrid.WebBundleStore
import com.elnetra.swimai.hybrid.WebBundleUpdater
import kotlinx.coroutines.delay

private const val bundledWebAppUrl = "https://appassets.androidplatform.net/assets/swim/index.html"
private const val updatedWebAppBaseUrl = "https://appassets.androidplatform.net/h5/index.html"

/**
 * A null or blank version gives the bare URL. Version "7" gives
 * ".../h5/index.html?bundleVersion=7", so each version gets a distinct URL.
 */
internal fun cacheBustedUpdatedWebAppUrl(version: String?): String {
    val safeVersion = version?.takeIf(String::isNotBlank) ?: return updatedWebAppBaseUrl
    return "$updatedWebAppBaseUrl?bundleVersion=$safeVersion"
}

private val AccountDialogColors = lightColorScheme(
    primary = Color(0xFF17304F),
    onPrimary = Color.White,
    surface = Color(0xFFFAFCFE),
    onSurface = Color(0xFF17233F),
    onSurfaceVariant = Color(0xFF526176),
    outline = Color(0xFF718096),
    error = Color(0xFFB3261E)
)

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SwimAiApp(viewModel: SwimViewModel) {
    val context = LocalContext.current
    val store = remember { AppLanguageStore.from(context) }
    val language = store.language.collectAsState()
    val uiState by viewModel.state.collectAsState()
    val latestState = rememberUpdatedState(uiState)
    val webView = remember { mutableStateOf<WebView?>(null) }
    val webAppUrl = remember {
        val webBundleStore = WebBundleStore.from(context)
        // An interrupted boot is resolved before the active bundle is checked, so the first URL
        // chosen already reflects that recovery.
        webBundleStore.recoverInterruptedBoot()
        mutableStateOf(
            if (webBundleStore.hasActiveBundle()) {
                cacheBustedUpdatedWebAppUrl(webBundleStore.activeVersion())
            } else {
                bundledWebAppUrl
            }
        )
    }
    val revision = remember { mutableStateOf(0) }
    val readyUrl = remember { mutableStateOf<String?>(null) }
    val latestWebAppUrl = rememberUpdatedState(webAppUrl.value)
    val watchQrScanRequested = remember { mutableStateOf(false) }
    // Dialog to show on first composition, if any.
    val initialDialog = remember<String?> { null }
    val legalPage = remember {
        mutableStateOf(initialDialog.takeIf { it == "privacy" || it == "terms" })
    }
    val feedbackDialogVisible = remember { mutableStateOf(initialDialog == "feedback") }
    val securityDialogVisible = remember { mutableStateOf(initialDialog == "security") }
    val scanDialogVisible = remember { mutableStateOf(false) }
    // These two flags use rememberSaveable, so a pending login and a deferred scan survive state
    // restoration; the other dialog flags do not.
    val accountDialogVisible = rememberSaveable { mutableStateOf(initialDialog == "account") }
    val scanAfterLogin = rememberSaveable { mutableStateOf(false) }

    // Native secondary-page state is closed first. Then the page's own close button is clicked, or
    // a close event is dispatched if the page has no such button.
    BackHandler(enabled = uiState.selectedWorkout != null || uiState.h5SecondaryPage != null) {
        viewModel.closeH5SecondaryPage()
        webView.value?.evaluateJavascript(
            "(function(){const button=document.querySelector('[data-secondary-close]');if(button){button.click();return}window.dispatchEvent(new CustomEvent('swimapp:secondary-close'))})()",
            null
        )
    }
    // A new revision value discards this WebView and builds a fresh one through the factory.
    key(revision.value) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                WebView(viewContext).apply {
                    setBackgroundColor(android.graphics.Color.WHITE)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    val webClient = SwimWebViewClient(
                        viewModel = viewModel,
                        storeProvider = { store },
                        latestState = latestState,
                        scanAfterLogin = scanAfterLogin,
                        accountDialogVisible = accountDialogVisible,
                        watchQrScanRequested = watchQrScanRequested,
                        legalPage = legalPage,
                        feedbackDialogVisible = feedbackDialogVisible,
                        scanDialogVisible = scanDialogVisible,
                        securityDialogVisible = securityDialogVisible
                    )
                    webViewClient = webClient
                    addJavascriptInterface(
                        object {
                            @JavascriptInterface
                            fun postMessage(body: String) {
                                webClient.receiveBridgeMessage(language.value, body)
                            }

                            @JavascriptInterface
                            fun ready(url: String) {
                                // Only a ready report for the URL currently wanted counts, so a
                                // late report from a page loaded earlier cannot mark a different
                                // bundle as booted.
                                if (url == latestWebAppUrl.value) {
                                    readyUrl.value = url
                                    WebBundleStore.from(context).markBootSuccess(url)
                                }
                            }

                            @JavascriptInterface
                            fun syncOfflineQueue() {
                                viewModel.syncOfflineQueue()
                            }
                        },
                        "SwimAppNative"
                    )
                    webView.value = this
                    // This reads the latest URL rather than the one captured at first composition,
                    // so a recreated view opens the current bundle.
                    loadUrl(latestWebAppUrl.value)
                }
            }
        )
    }
    LaunchedEffect(Unit) {
        // The URL is switched only after an update has been applied; the boot effect below then
        // loads it and watches for ready.
        if (WebBundleUpdater(context).updateIfAvailable() is com.elnetra.swimai.hybrid.WebUpdateResult.Updated) {
            webAppUrl.value = cacheBustedUpdatedWebAppUrl(WebBundleStore.from(context).activeVersion())
        }
    }
    // Each new WebView or URL starts a boot attempt. If the page has not reported ready for that
    // exact URL within 10 seconds, the bundle is rolled back. A change of either key cancels the
    // pending wait and starts a fresh one.
    LaunchedEffect(webView.value, webAppUrl.value) {
        WebBundleStore.from(context).beginBoot()
        webView.value?.let { view ->
            if (view.url != webAppUrl.value) view.loadUrl(webAppUrl.value)
        }
        delay(10_000)
        // Roll back when the page has not reported ready for the current URL in time.
        if (readyUrl.value != webAppUrl.value) rollbackWebBundle(context, webAppUrl)
    }

    LaunchedEffect(watchQrScanRequested.value) {
        if (!watchQrScanRequested.value) return@LaunchedEffect
        // The flag is reset before scanning so that a later request can set it to true again and
        // restart this effect.
        watchQrScanRequested.value = false
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val task = GmsBarcodeScanning.getClient(context, options).startScan()
        task.addOnSuccessListener { barcode ->
            val value = barcode.rawValue
            if (value != null) viewModel.claimWatchQrPairing(value)
            else viewModel.reportWatchQrScanFailure("未识别到有效二维码，请重试。")
        }
        // A scan with no raw value and a scanner failure are reported as separate cases.
        task.addOnFailureListener { viewModel.reportWatchQrScanFailure("SCANNER_UNAVAILABLE") }
    }

    LaunchedEffect(uiState.authenticationRequired) {
        if (uiState.authenticationRequired) {
            feedbackDialogVisible.value = false
            securityDialogVisible.value = false
            accountDialogVisible.value = true
        }
    }

    // Once a session exists, the account dialog closes and any scan that was deferred until login
    // is started.
    LaunchedEffect(uiState.session, accountDialogVisible.value) {
        if (accountDialogVisible.value && uiState.session != null) {
            accountDialogVisible.value = false
            watchQrScanRequested.value = scanAfterLogin.value
            scanAfterLogin.value = false
        }
    }

    // The stored ID starts as the current user's ID, so the first sign-in clears nothing. Only a
    // later switch or sign-out removes the prefixed keys.
    val previousAccount = remember { mutableStateOf(uiState.session?.userId) }
    // Clear per-account web storage when the signed-in user changes.
    LaunchedEffect(uiState.session?.userId) {
        if (previousAccount.value != null && previousAccount.value != uiState.session?.userId) {
            webView.value?.evaluateJavascript(
                "[localStorage,sessionStorage].forEach(s=>Object.keys(s).filter(k=>k.startsWith('v39-boundaries-')||k.startsWith('trend-pair-')).forEach(k=>s.removeItem(k)))",
                null
            )
        }
        previousAccount.value = uiState.session?.userId
    }

    LaunchedEffect(uiState) {
        // Publishing reads latestState, so the page receives the newest state even if this effect
        // was started by an earlier one.
        webView.value?.let { view -> publish(latestState, language, view) }
    }

    DisposableEffect(Unit) {
        onDispose {
            // The WebView is destroyed and its reference cleared, so later effects see null and
            // skip it.
            webView.value?.destroy()
            webView.value = null
        }
    }

    if (accountDialogVisible.value) {
        MaterialTheme(colorScheme = AccountDialogColors) {
            AccountDialogContent(
                accountDialogVisible,
                viewModel,
                language,
                uiState,
                legalPage,
                scanDialogVisible,
                securityDialogVisible
            )
        }
    }

    legalPage.value?.let { page ->
        MaterialTheme(colorScheme = AccountDialogColors) {
            LegalPageDialogContent(page, viewModel, language, legalPage)
        }
    }

    if (feedbackDialogVisible.value) {
        MaterialTheme(colorScheme = AccountDialogColors) {
            FeedbackDialogContent(viewModel, language, feedbackDialogVisible)
        }
    }

    if (securityDialogVisible.value) {
        MaterialTheme(colorScheme = AccountDialogColors) {
            SecurityDialogContent(viewModel, accountDialogVisible, scanDialogVisible, language, securityDialogVisible)
        }
    }
}
