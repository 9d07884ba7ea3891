package com.elnetra.swimai.ui

import android.content.Context
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.webkit.WebViewAssetLoader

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
     * A null from the loader lets the WebView handle the request itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(request.url)

    /**
     * The dead view cannot be reused, so it is destroyed and its state cleared. The bundle is
     * rolled back before the generation is bumped. Returning true keeps the app process alive.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        view.destroy()
        webViewState.value = null
        readyUrlState.value = null
        rollbackWebBundle(context, webAppUrlState)
        webViewGenerationState.value = webViewGenerationState.value + 1
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Roll back only when the current app URL fails as the main frame; subresource errors are
        // ignored.
        if (request.isForMainFrame && request.url.toString() == latestWebAppUrlState.value) {
            rollbackWebBundle(context, webAppUrlState)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // The h5 page may carry a query string; the swim page must match exactly.
        val isLocalWebApp = url == "https://appassets.androidplatform.net/assets/swim/index.html" ||
            url.substringBefore('?') == "https://appassets.androidplatform.net/h5/index.html"
        if (!isLocalWebApp) return
        // Pushes the current state after every load of a local page.
        view.publish(latestUiState.value, languageState.value)
    }

    // All navigation away from the loaded page is blocked.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}
