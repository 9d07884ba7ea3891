package com.elnetra.swimai

import android.content.Context
import com.elnetra.swimai.ui.EncryptedAccountSessionStore
import com.elnetra.swimai.ui.passwordCharacters
import com.elnetra.swimai.ui.validNewPasswordLength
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

    @Test
    fun createAnAccountWithTheEmailedCodeAndConsentAfterReadingTheTerms() {
        val email = Stubs.newEmail()
        val screen = AppScreen(language = "en")
        screen.bridge.requestAccountAction("login")
        screen.waitFor("the sign-in dialog") { screen.shows("Sign in to Swimiyo") }
        screen.click("No account? Create one")
        screen.waitFor("the legal documents") { !screen.shows("Loading documents…") }

        screen.click("Terms of Service")
        screen.waitFor("the terms") { screen.shows("Version 2026-08-01") }
        assertTrue(screen.shows("The service is for users aged 18 or older, to view and review swim workouts."))
        screen.click("Close")

        screen.type("Email", email)
        assertFalse(screen.isEnabled("Send code"))
        screen.tick()
        screen.click("Send code")
        screen.waitFor("the code notice") { screen.shows("If eligible, a code will arrive shortly") }
        assertTrue(screen.shows("Resend in"))
        screen.type("Email code (8 digits)", Stubs.mailedCode(email))
        screen.type("Password (6–128 characters)", "long-enough")
        screen.type("Confirm password", "long-enougH")
        assertTrue(screen.shows("Passwords don't match"))
        assertFalse(screen.isEnabled("Create account"))
        screen.type("Confirm password", "long-enough")
        screen.click("Create account")
        screen.waitFor("the new account") { screen.state().getBoolean("isSignedIn") }
        assertEquals(email, screen.state().getString("accountEmail"))
    }

    @Test
    fun thePrivacyPolicyOpensFromThePage() {
        val screen = AppScreen()
        screen.bridge.openLegalDocument("privacy")
        screen.waitFor("the privacy policy") { screen.shows("版本 2026-08-01") }
        assertTrue(screen.shows("隐私政策"))
        assertTrue(screen.shows("Swimiyo 服务运营方"))
    }

    @Test
    fun passwordLengthCountsCodePoints() {
        assertEquals(3, passwordCharacters("ab😀"))
        assertFalse(validNewPasswordLength("abcd😀"))
        assertTrue(validNewPasswordLength("abcde😀"))
        assertTrue(validNewPasswordLength("😀".repeat(128)))
        assertFalse(validNewPasswordLength("a".repeat(129)))
    }
}
