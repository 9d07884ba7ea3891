package com.elnetra.swimai

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.elnetra.swimai.hybrid.SwimWebBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheBundledPageWithTheBridgeAndPublishesState() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = findWebView(activity.window.decorView)!!
        val shadow = shadowOf(webView)
        assertEquals("https://appassets.androidplatform.net/assets/swim/index.html", shadow.lastLoadedUrl)
        assertTrue(shadow.getJavascriptInterface("SwimNative") is SwimWebBridge)
        assertTrue(shadow.lastEvaluatedJavascript, shadow.lastEvaluatedJavascript.startsWith("window.SwimNativeUI?.render("))
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
