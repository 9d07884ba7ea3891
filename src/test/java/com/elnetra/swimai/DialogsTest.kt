package com.elnetra.swimai

import com.elnetra.swimai.network.HttpSwimApi
import com.elnetra.swimai.network.SwimApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback and account security, through their dialogs over the page. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private fun login(email: String, password: String) = runBlocking {
        runCatching { HttpSwimApi(Stubs.baseUrl).login(email, password) }
    }

    @Test
    fun feedbackIsSentAndListed() {
        val screen = AppScreen(Stubs.register(), language = "en")
        screen.bridge.openFeedback()
        screen.waitFor("the feedback form") { screen.shows("What happened?") }
        screen.type("What happened?", "Hi")
        assertFalse(screen.isEnabled("Submit feedback"))
        screen.type("What happened?", "The lap list is empty after sync.")
        screen.click("Submit feedback")
        screen.waitFor("the receipt") { screen.shows("Feedback received") }
        screen.click("Refresh")
        screen.waitFor("my feedback") { screen.shows("My feedback") && screen.shows("The lap list is empty after sync.") }
        assertTrue(screen.shows("Received"))
        assertFalse(screen.shows("Reply:"))
    }

    @Test
    fun aForgottenPasswordIsResetWithTheEmailedCode() {
        val account = Stubs.register()
        val screen = AppScreen(language = "en")
        screen.bridge.requestAccountAction("login")
        screen.waitFor("the sign-in dialog") { screen.shows("Forgot password?") }
        screen.click("Forgot password?")
        screen.waitFor("the recovery form") { screen.shows("Account email") }
        screen.type("Account email", account.email)
        screen.click("Send code")
        screen.waitFor("the code notice") { screen.shows("If an account uses this email") }
        screen.type("8-digit code", Stubs.mailedCode(account.email))
        screen.type("New password (6–128 characters)", "fresh-secret")
        screen.type("Confirm new password", "fresh-secret")
        screen.click("Reset password")
        screen.waitFor("the done screen") { screen.shows("Sign in again") }
        assertTrue(login(account.email, "fresh-secret").isSuccess)
        screen.click("Sign in again")
        screen.waitFor("the sign-in dialog") { screen.shows("Sign in to Swimiyo") }
    }

    @Test
    fun thePasswordIsChangedAfterAWrongCurrentPasswordIsShownAsItsOwnMessage() {
        val account = Stubs.register()
        val screen = AppScreen(account, language = "en")
        screen.bridge.openAccountSecurity()
        screen.waitFor("the menu") { screen.shows("Account security") && screen.isEnabled("Change password") }
        screen.click("Change password")
        screen.type("Current password", "not-my-password")
        screen.type("New password (6–128 characters)", "changed-secret")
        screen.type("Confirm new password", "changed-secret")
        screen.click("Change password")
        screen.waitFor("the error") { screen.shows("Current password is incorrect.") }
        screen.type("Current password", "secret-pass")
        screen.click("Change password")
        screen.waitFor("the done screen") { screen.shows("Password changed. Please sign in with the new password.") }
        assertFalse(screen.state().getBoolean("isSignedIn"))
        assertTrue(login(account.email, "changed-secret").isSuccess)
    }

    @Test
    fun theAccountIsDeleted() {
        val account = Stubs.register()
        val screen = AppScreen(account, language = "en")
        screen.bridge.openAccountSecurity()
        screen.waitFor("the menu") { screen.isEnabled("Delete account") }
        screen.click("Delete account")
        screen.type("Enter current password", "secret-pass")
        assertFalse(screen.isEnabled("Delete account"))
        screen.tick()
        screen.click("Delete account")
        screen.waitFor("the done screen") { screen.shows("Account disabled.") }
        assertFalse(screen.state().getBoolean("isSignedIn"))
        assertEquals("INVALID_CREDENTIALS", (login(account.email, "secret-pass").exceptionOrNull() as SwimApiException).errorCode)
    }
}
