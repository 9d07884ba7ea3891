// The start: launches MainActivity under Robolectric, the Android host here, against the backend
// that BuildConfig.SWIM_API_BASE_URL names (the stub server of stubs/ for a run on this machine),
// keeps it running for -Dlaunch.seconds and prints what the WebView shows and the state it is sent.
// Run as the README says: mvn ... test -Dtest=LaunchApp
package com.elnetra.swimai.standin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.elnetra.swimai.BuildConfig
import com.elnetra.swimai.MainActivity
import com.elnetra.swimai.hybrid.SwimWebBridge
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        StandInAndroidKeyStore.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seconds = System.getProperty("launch.seconds", "5").toLong()
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val webView = webView(activity.window.decorView)!!
        val bridge = shadowOf(webView).getJavascriptInterface("SwimNative") as SwimWebBridge
        println("MainActivity started against ${BuildConfig.SWIM_API_BASE_URL}")
        println("WebView page: ${shadowOf(webView).lastLoadedUrl}")
        println("State sent to the page: ${bridge.getState()}")
    }

    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }
}
