package com.elnetra.swimai.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.webkit.WebViewAssetLoader
import com.elnetra.swimai.hybrid.SwimWebBridge
import com.elnetra.swimai.hybrid.WebAppProjection
import com.elnetra.swimai.hybrid.WebBundleStore
import java.io.File
import org.json.JSONObject

/**
 * Pages are served under this https origin instead of file URLs, which is why file and content
 * access stay off.
 */
private const val AssetOrigin = "https://appassets.androidplatform.net"

private fun createSwimWebView(
    context: Context,
    hostContext: Context,
    model: SwimViewModel,
    languageStore: AppLanguageStore,
    uiState: State<SwimUiState>,
    language: State<AppLanguage>,
    showPrototypeLogin: MutableState<Boolean>,
    showNativeAuthentication: MutableState<Boolean>,
    showScannerAfterLogin: MutableState<Boolean>,
    legalDocumentUrl: MutableState<String?>,
    showFeedback: MutableState<Boolean>,
    accountSecurityFromLogin: MutableState<Boolean>,
    showAccountSecurity: MutableState<Boolean>,
    webAppUrl: MutableState<String>,
    activeWebUrl: State<String>,
    readyWebUrl: MutableState<String>,
    webViewHolder: MutableState<WebView?>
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
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.safeBrowsingEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = true
        addJavascriptInterface(
            SwimWebBridge(
                model,
                {
                    requestWatchQrScan(
                        uiState,
                        showPrototypeLogin,
                        showNativeAuthentication,
                        showScannerAfterLogin
                    )
                },
                { requestLogin(showPrototypeLogin, showNativeAuthentication) },
                { legalDocumentUrl.value = it },
                {
                    // Feedback needs a session. Without one, the login is shown instead.
                    if (uiState.value.session == null) {
                        requestLogin(showPrototypeLogin, showNativeAuthentication)
                    } else {
                        showFeedback.value = true
                    }
                },
                {
                    // Opened from the web app, not from login, so the dialog is told it has no
                    // login to return to.
                    accountSecurityFromLogin.value = false
                    showAccountSecurity.value = true
                },
                { language.value.wireValue },
                languageStore::update,
                { url, status ->
                    // -1: the page failed to boot, 3: the page reported that it is ready.
                    if (url == activeWebUrl.value && status == -1) rollbackWebBundle(hostContext, webAppUrl)
                    // Status 3 confirms the active bundle version only when it comes from the URL
                    // currently requested. A late report from a page that was already replaced is
                    // ignored, as is a failure report.
                    if (url == activeWebUrl.value && status == 3) {
                        readyWebUrl.value = url
                        WebBundleStore.from(context).activeVersion()
                            ?.let { WebBundleStore.from(context).confirmReady(it) }
                    }
                },
                { chooserTitle, text -> shareTrainingSummary(hostContext, chooserTitle, text) }
            ),
            "SwimNative"
        )
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ) = assets.shouldInterceptRequest(request.url)

            // The current state is pushed after every page load. The optional chain makes pages
            // without SwimNativeUI ignore it.
            override fun onPageFinished(view: WebView, url: String?) {
                publish(uiState, language, view)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures roll back. Failed images, scripts or other subresources
                // leave the bundle in place.
                if (request.isForMainFrame) {
                    rollbackWebBundle(hostContext, webAppUrl)
                }
            }
        }
        // This is called before loadUrl, so it precedes any ready or failure report from the page.
        WebBundleStore.from(context).beginBoot()
        loadUrl(webAppUrl.value)
        webViewHolder.value = this
    }
}

// Falls back to the previous bundle, or to the bundled assets, when the downloaded bundle fails.
private fun rollbackWebBundle(context: Context, currentUrl: MutableState<String>) {
    // Rollback applies only while the downloaded bundle's page is loaded, compared without its
    // query string. Once the app falls back to the built-in assets page, later errors leave the
    // URL unchanged, so a failing fallback cannot loop.
    if (currentUrl.value.substringBefore('?') != "$AssetOrigin/h5/index.html") return
    val store = WebBundleStore.from(context)
    store.rollback()
    // Rollback may leave no downloaded bundle. In that case the built-in assets page is used.
    currentUrl.value = if (store.hasActiveBundle()) {
        cacheBustedUpdatedWebAppUrl(store.activeVersion())
    } else {
        "$AssetOrigin/assets/swim/index.html"
    }
}

private fun requestWatchQrScan(
    uiState: State<SwimUiState>,
    showPrototypeLogin: MutableState<Boolean>,
    showNativeAuthentication: MutableState<Boolean>,
    showScannerAfterLogin: MutableState<Boolean>
) {
    // Without a session the scan request opens login with the prototype flag set. requestLogin
    // clears that flag instead.
    if (uiState.value.session == null) {
        showPrototypeLogin.value = true
        showNativeAuthentication.value = true
    } else {
        showScannerAfterLogin.value = true
    }
}

private fun requestLogin(
    showPrototypeLogin: MutableState<Boolean>,
    showNativeAuthentication: MutableState<Boolean>
) {
    showPrototypeLogin.value = false
    showNativeAuthentication.value = true
}

private fun shareTrainingSummary(
    context: Context,
    chooserTitle: String,
    text: String
) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // A failure to start the chooser is swallowed, so sharing then does nothing.
    runCatching {
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}

private fun backAction(
    model: SwimViewModel,
    webViewHolder: MutableState<WebView?>,
    uiState: State<SwimUiState>
) {
    // A loaded web app handles back navigation itself.
    val handled = webViewHolder.value != null
    webViewHolder.value?.evaluateJavascript("window.SwimNativeUI?.handleBack?.()", null)
    if (!handled) {
        if (uiState.value.h5SecondaryPage != null) model.setH5SecondaryPage(null)
        else model.closeWorkoutReport()
    }
}

private fun publish(uiState: State<SwimUiState>, language: State<AppLanguage>, view: WebView) {
    view.evaluateJavascript(
        "window.SwimNativeUI?.render(" +
            JSONObject.quote(WebAppProjection.encode(uiState.value, language.value.wireValue)) + ")",
        null
    )
}

@Composable
private fun NativeAccountContent(
    model: SwimViewModel,
    uiState: State<SwimUiState>,
    language: State<AppLanguage>,
    showNativeAuthentication: MutableState<Boolean>,
    legalDocumentUrl: MutableState<String?>,
    accountSecurityFromLogin: MutableState<Boolean>,
    showAccountSecurity: MutableState<Boolean>
) {
    NativeAccountDialog(
        uiState.value.isWorking,
        uiState.value.error,
        { showNativeAuthentication.value = false },
        { email, password, signUp, consent, code ->
            model.authenticate(email, password, signUp, consent, code)
        },
        { email -> model.requestVerificationCode(email, language.value.wireValue) },
        { model.clearAuthenticationError() },
        { model.loadLegalConsent(language.value.wireValue) },
        { legalDocumentUrl.value = it },
        {
            showNativeAuthentication.value = false
            accountSecurityFromLogin.value = true
            showAccountSecurity.value = true
        },
        language.value
    )
}

@Composable
private fun LegalDocumentContent(
    url: String,
    model: SwimViewModel,
    language: State<AppLanguage>,
    legalDocumentUrl: MutableState<String?>
) {
    LegalDocumentDialog(
        url,
        { model.loadLegalConsent(language.value.wireValue) },
        language.value,
        { legalDocumentUrl.value = null }
    )
}

@Composable
private fun FeedbackContent(
    model: SwimViewModel,
    language: State<AppLanguage>,
    showFeedback: MutableState<Boolean>
) {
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
            // Leaving account security this way reopens the login dialog.
            showAccountSecurity.value = false
            showNativeAuthentication.value = true
        }
    )
}
