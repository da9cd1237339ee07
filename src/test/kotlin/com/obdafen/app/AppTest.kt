package com.obdafen.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.obdafen.stubs.AppHost
import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app through MainActivity against the backend stand-in with the sample data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var app: AppHost

    /** How far the backend's clock runs ahead of this machine's. */
    var clockAhead: Duration = Duration.ZERO

    @Before fun startApp() {
        System.clearProperty("obdafen.google.account")
        app = AppHost(compose, data()) { Instant.now().plus(clockAhead) }
    }

    @After open fun stopApp() = app.stop()

    open fun data() = JSONObject(File("stubs/sample-data.json").readText())

    fun signIn(email: String, password: String) {
        app.type("Email", email)
        app.type("Password", password)
        app.click("Sign in")
    }

    /** The session token the app stored. */
    fun token() = SessionStore(ApplicationProvider.getApplicationContext()).token!!

    /** Waits for one node that shows every text, as a card merges its texts. */
    fun waitForCard(vararg texts: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(texts.map { hasText(it) }.reduce(SemanticsMatcher::and)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in a sample user whose password is harbor-NAME and waits for home. */
    fun signInAs(name: String) {
        signIn("$name@harbor.school", "harbor-$name")
        app.waitFor("Harbor Learning Trust")
    }
}
