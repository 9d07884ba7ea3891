/*
 * Exposes methods that JavaScript in a WebView can call, and relays each call to the Android side.
 * Every method except getState, getLanguage and the check in openLegalDocument posts its work to
 * the main looper, so the call returns to JavaScript before the action runs. The posted work
 * either calls the view model or fires one of the callbacks the host passes to the constructor.
 * State reaches JavaScript only through getState, which encodes the view model's current value
 * with the current language.
 */
package com.elnetra.swimai.hybrid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.elnetra.swimai.ui.SwimViewModel

class SwimWebBridge(
    private val viewModel: SwimViewModel,
    private val onRequestWatchQrScan: () -> Unit,
    private val onRequestLogin: () -> Unit,
    private val onRequestLegalDocument: (String) -> Unit = {},
    private val onRequestFeedback: () -> Unit = {},
    private val onRequestAccountSecurity: () -> Unit = {},
    private val language: () -> String = { "zh-CN" },
    private val onSetLanguage: (String) -> Unit = {},
    private val onReady: (String, Int) -> Unit = { _, _ -> },
    private val onShareTrainingSummary: (String, String) -> Unit,
) {
    // WebView calls interface methods on a background thread, so anything that touches the view
    // model or the UI is posted through this main-looper handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun ready(url: String, bridgeVersion: Int) {
        onMainThread { onReady(url, bridgeVersion) }
    }

    @JavascriptInterface
    fun reportFailure(url: String) {
        // Failure goes through the same onReady callback with a bridge version of -1, so the host
        // tells a failure from a ready call only by that value.
        onMainThread { onReady(url, -1) }
    }

    @JavascriptInterface
    fun getState(): String = WebAppProjection.encode(viewModel.state.value, language())

    @JavascriptInterface
    fun getLanguage(): String = language()

    @JavascriptInterface
    fun setLanguage(value: String) {
        onMainThread { onSetLanguage(value) }
    }

    @JavascriptInterface
    fun openWorkout(workoutId: String) {
        onMainThread {
            // The state is read inside the posted block, so the lookup sees the workouts as they
            // are when the block runs. An unknown id does nothing.
            val state = viewModel.state.value
            state.workouts.firstOrNull { it.id == workoutId }?.let {
                viewModel.openWorkoutReport(it, state.h5SecondaryPage)
            }
        }
    }

    @JavascriptInterface
    fun closeDetail() {
        onMainThread { viewModel.closeWorkoutReport() }
    }

    @JavascriptInterface
    fun retryWorkoutReport() {
        onMainThread { viewModel.retryWorkoutReport() }
    }

    @JavascriptInterface
    fun openWorkoutComparison(baseWorkoutId: String, compareWorkoutId: String) {
        onMainThread { viewModel.openWorkoutComparison(baseWorkoutId, compareWorkoutId) }
    }

    @JavascriptInterface
    fun retryWorkoutComparison() {
        onMainThread { viewModel.retryWorkoutComparison() }
    }

    @JavascriptInterface
    fun closeWorkoutComparison() {
        onMainThread { viewModel.closeWorkoutComparison() }
    }

    @JavascriptInterface
    fun setSecondaryPage(page: String?) {
        onMainThread { viewModel.setH5SecondaryPage(page) }
    }

    @JavascriptInterface
    fun navigate(destination: String) {
        onMainThread {
            // Strings that WebBridgeDestination.parse turns into null are ignored.
            WebBridgeDestination.parse(destination)?.let(viewModel::navigate)
        }
    }

    @JavascriptInterface
    fun refresh() {
        onMainThread { viewModel.refreshWorkouts() }
    }

    @JavascriptInterface
    fun scanWatchPairingQr() {
        onMainThread(onRequestWatchQrScan)
    }

    @JavascriptInterface
    fun unpairWatch() {
        onMainThread { viewModel.unpairWatch() }
    }

    @JavascriptInterface
    fun openLegalDocument(kind: String) {
        // This check runs before posting, so values other than "privacy" and "terms" never reach
        // the callback.
        if (kind != "privacy" && kind != "terms") return
        onMainThread { onRequestLegalDocument(kind) }
    }

    @JavascriptInterface
    fun openFeedback() {
        onMainThread(onRequestFeedback)
    }

    @JavascriptInterface
    fun openAccountSecurity() {
        onMainThread(onRequestAccountSecurity)
    }

    @JavascriptInterface
    fun signOut() {
        onMainThread { viewModel.signOut() }
    }

    @JavascriptInterface
    fun requestAccountAction(action: String) {
        onMainThread {
            // Only LOGIN triggers an action. Any string that does not parse is ignored.
            when (WebBridgeAccountAction.parse(action)) {
                WebBridgeAccountAction.LOGIN -> onRequestLogin()
                null -> Unit
            }
        }
    }

    @JavascriptInterface
    fun shareTrainingSummary(title: String?, text: String?) {
        onMainThread {
            // A null or blank title falls back to a default title. The default is English when
            // language() equals "en" ignoring case, so "EN" gives English and "zh-CN" gives
            // Chinese.
            val normalizedTitle = title?.takeIf(String::isNotBlank)
                ?: if (language().equals("en", ignoreCase = true)) {
                    "Swimiyo workout"
                } else {
                    "Swimiyo 训练记录"
                }
            // A null or blank text cancels the share before the callback runs.
            val normalizedText = text?.takeIf(String::isNotBlank) ?: return@onMainThread
            onShareTrainingSummary(normalizedTitle, normalizedText)
        }
    }

    private fun onMainThread(action: () -> Unit) {
        // Posted actions run one after another in the order they were posted.
        mainHandler.post(action)
    }
}
