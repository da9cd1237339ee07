/*
 * UI tests of signing in with the sample accounts: password sign-in, a second factor with
 * time-based codes from totpCode, first-time two-factor setup, Google sign-in driven by a system
 * property, and the stored session across a restart and a sign-out. A final test ends the session
 * on the server and checks the message the app shows.
 */
package com.obdafen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import com.obdafen.stubs.totpCode
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun passwordSignInShowsHomeFromTheData() {
        signInAs("ann")
        app.waitFor("Unread messages")
        app.waitFor("Open tasks")
        app.waitFor("ann@harbor.school")
    }

    @Test fun wrongPasswordIsRefused() {
        signIn("ann@harbor.school", "harbor-nope")
        app.waitFor("Invalid email or password.")
    }

    @Test fun wrongCodeThenRightCodeSignsIn() {
        signIn("ben@harbor.school", "harbor-ben")
        // A fixed wrong code comes first, then a code computed for the current time from the
        // account's sample key.
        app.type("Verification code", "000000")
        app.click("Verify")
        app.waitFor("The verification code is incorrect.")
        compose.onNodeWithText("Verification code").performTextClearance()
        app.type("Verification code", totpCode("JBSWY3DPEHPK3PXP", Instant.now()))
        app.click("Verify")
        app.waitFor("Harbor Learning Trust")
    }

    @Test fun firstSignInSetsUpTwoFactorWithTheShownKey() {
        signIn("cara@harbor.school", "harbor-cara")
        app.waitFor("Set up two-factor")
        // The setup screen prints its key. The regex takes the word after "this key: " so a valid
        // code can be computed from it.
        val key = Regex("this key: (\\w+),").find(app.screen())!!.groupValues[1]
        app.type("Verification code", totpCode(key, Instant.now()))
        app.click("Verify")
        app.waitFor("Harbor Learning Trust")
    }

    @Test fun googleSignInNeedsADeviceAccount() {
        app.click("Sign in with Google")
        app.waitFor("No eligible Google account is available on this device.")
        // AppTest clears this property before each test, so only the second attempt finds an
        // account.
        System.setProperty("obdafen.google.account", "ann@harbor.school")
        app.click("Sign in with Google")
        app.waitFor("Harbor Learning Trust")
    }

    @Test fun sessionSurvivesRestartUntilSignOut() {
        signInAs("ann")
        app.restart()
        app.waitFor("Harbor Learning Trust")
        app.click("Settings")
        app.click("Sign out")
        app.waitFor("Sign in with Google")
        signInAs("ann")
    }

    @Test fun requestAfterTheSessionEndedShowsTheServersMessage() {
        signInAs("ann")
        // Logging out through the API ends the session on the server while the app still holds the
        // token, so the next refresh gets the server's message.
        runBlocking { Api.call("mobile-auth", JSONObject().put("action", "logout"), token()) }
        app.click("Refresh")
        app.waitFor("Your session has ended. Sign in again.")
    }
}
