package com.elnetra.swimai

import com.elnetra.swimai.hybrid.SwimWebBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheBundledPageWithTheBridgeAndPublishesState() {
        val screen = AppScreen()
        assertEquals("https://appassets.androidplatform.net/assets/swim/index.html", shadowOf(screen.webView).lastLoadedUrl)
        assertTrue(shadowOf(screen.webView).getJavascriptInterface("SwimNative") is SwimWebBridge)
        assertTrue(screen.lastScript, screen.lastScript.startsWith("window.SwimNativeUI?.render("))
    }
}
