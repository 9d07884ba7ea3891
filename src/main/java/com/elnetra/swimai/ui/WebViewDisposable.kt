package com.elnetra.swimai.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class WebViewDisposable(private val webViewState: MutableState<WebView?>) : DisposableEffectResult {
    /**
     * Removes the bridge and stops loading before destroy. Does nothing when no view is set, and
     * leaves the state holder unchanged.
     */
    override fun dispose() {
        val view = webViewState.value
        if (view != null) {
            view.removeJavascriptInterface("SwimNative")
            view.stopLoading()
            view.destroy()
        }
    }
}
