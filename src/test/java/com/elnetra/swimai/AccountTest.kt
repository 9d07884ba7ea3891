package com.elnetra.swimai

import android.content.Context
import com.elnetra.swimai.ui.EncryptedAccountSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun signInFromThePageThroughTheNativeDialogStoresTheSessionEncrypted() {
        val account = Stubs.register(password = "secret-pass")
        val screen = AppScreen()
        screen.bridge.setLanguage("en")
        screen.bridge.requestAccountAction("login")
        screen.waitFor("the sign-in dialog") { screen.shows("Sign in to Swimiyo") }
        screen.type("Email", account.email)
        screen.type("Password", "secret-pass")
        screen.click("Sign in")
        screen.waitFor("the session") { screen.state().getBoolean("isSignedIn") }
        assertEquals(account.email, screen.state().getString("accountEmail"))
        assertFalse(screen.shows("Sign in to Swimiyo"))
        assertEquals(account.email, EncryptedAccountSessionStore(screen.activity).load()!!.email)
        val stored = screen.activity.getSharedPreferences("encrypted-account-session", Context.MODE_PRIVATE).all.values.joinToString()
        assertTrue(stored.isNotEmpty())
        assertFalse(stored.contains(account.email))
    }
}
