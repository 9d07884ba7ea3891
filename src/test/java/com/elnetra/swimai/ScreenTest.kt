package com.elnetra.swimai

import android.content.Intent
import com.elnetra.swimai.standin.ShadowGmsBarcodeScanning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's bridge as the page drives it: tabs, secondary pages, back, share, language and watch pairing. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun tabsAndSecondaryPagesAndAReportReturnsToThePageItWasOpenedFrom() {
        val screen = AppScreen(Stubs.pairedAccount())
        screen.waitFor("the history") { screen.state().getJSONArray("workouts").length() == 3 }
        screen.bridge.navigate("trends")
        idle()
        assertEquals("trends", screen.state().getString("page"))
        screen.bridge.navigate("nowhere")
        idle()
        assertEquals("trends", screen.state().getString("page"))

        screen.bridge.setSecondaryPage("calendar")
        idle()
        assertEquals("calendar", screen.state().getString("h5SecondaryPage"))
        screen.bridge.openWorkout("w-2026-12-12-50m")
        screen.waitFor("the report") { screen.state().has("report") }
        assertEquals("detail", screen.state().getString("page"))
        assertFalse(screen.state().has("h5SecondaryPage"))

        // Back asks the page, which closes the report through the bridge.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.SwimNativeUI?.handleBack?.()", screen.lastScript)
        screen.bridge.closeDetail()
        idle()
        assertEquals("trends", screen.state().getString("page"))
        assertEquals("calendar", screen.state().getString("h5SecondaryPage"))

        screen.bridge.setSecondaryPage("nowhere")
        idle()
        assertFalse(screen.state().has("h5SecondaryPage"))
    }

    @Test
    fun shareStartsAChooserWithTheSummary() {
        val screen = AppScreen(language = "en")
        val application = shadowOf(screen.activity.application)
        screen.bridge.shareTrainingSummary("", "1,100 m in 60 min")
        idle()
        val chooser = application.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Swimiyo workout", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("1,100 m in 60 min", shared.getStringExtra(Intent.EXTRA_TEXT))
        screen.bridge.shareTrainingSummary("Title", " ")
        idle()
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun theLanguageIsStoredSurvivesARestartAndErrorsFollowIt() {
        val first = AppScreen(Stubs.register())
        first.bridge.setLanguage("en")
        idle()
        assertEquals("en", app.getSharedPreferences("swim-preferences", 0).getString("language", null))
        first.controller.pause().stop().destroy()

        val screen = AppScreen()
        assertEquals("en", screen.bridge.getLanguage())
        ShadowGmsBarcodeScanning.shownQrFile.delete()
        screen.bridge.scanWatchPairingQr()
        screen.waitFor("the scanner error") { screen.state().has("error") }
        assertEquals("Couldn't open the scanner. Check that Google Play services is available, then try again.", screen.state().getString("error"))
        screen.bridge.setLanguage("fr")
        idle()
        assertEquals("zh-CN", screen.bridge.getLanguage())
        assertTrue(screen.lastScript.contains("无法打开扫码器，请检查 Google Play 服务是否可用后重试。"))
    }

    @Test
    fun aWatchIsPairedByScanningItsQrAndUnpaired() {
        val screen = AppScreen(Stubs.register(), language = "en")
        val (watch, _) = Stubs.startWatch()
        screen.bridge.scanWatchPairingQr()
        screen.waitFor("the linked watch") { screen.state().optJSONObject("watchPairing")?.optBoolean("isPaired") == true }
        assertTrue(watch.waitFor(10, java.util.concurrent.TimeUnit.SECONDS))
        assertEquals("Apple Watch Series 9", screen.state().getJSONObject("watchPairing").getString("deviceName"))
        assertEquals(82, screen.state().getJSONObject("watchPairing").getInt("batteryPercent"))
        assertEquals("Apple Watch linked.", screen.state().getString("watchPairingMessage"))

        screen.bridge.unpairWatch()
        screen.waitFor("the unlinked watch") { screen.state().optJSONObject("watchPairing")?.optBoolean("isPaired") == false }
        assertEquals("Apple Watch unlinked. Link it again to upload workouts.", screen.state().getString("watchPairingMessage"))
    }
}
