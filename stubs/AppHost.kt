/*
 * The host part of the start run and the tests, standing in for a device: it starts the backend
 * stand-in on loopback with a data file, points the app at it (obdafen.api.url), installs the
 * Keystore stand-in and launches MainActivity, the app's own start, under Robolectric.
 * screen() lists what the screen shows.
 */
package com.obdafen.stubs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.obdafen.app.MainActivity
import java.time.Instant
import org.json.JSONObject

class AppHost(val compose: ComposeTestRule, data: JSONObject, now: () -> Instant = Instant::now) {
    val backend = Backend(data, now)
    private var scenario: ActivityScenario<MainActivity>

    init {
        AndroidKeyStoreStub.install()
        System.setProperty("obdafen.api.url", backend.start())
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Ends the activity and its model, then starts the app again. */
    fun restart() {
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun stop() {
        scenario.close()
        // Robolectric clears the main thread's queue between tests; what Compose has queued there,
        // such as its snapshot notifications, must run first, or later tests never see Compose idle.
        compose.waitForIdle()
        backend.stop()
    }

    /** Whether the text is shown, scrolling the lists to it when it is not yet composed. */
    private fun shown(text: String, substring: Boolean): Boolean {
        if (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(hasText(text, substring)) } }
        }
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    fun waitFor(text: String) = try {
        compose.waitUntil(10_000) { shown(text, true) }
    } catch (timeout: Throwable) {
        throw AssertionError("\"$text\" is not shown on:\n" + screen(), timeout)
    }

    /** The first node whose text is exactly this, once it is shown. */
    private fun node(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { shown(text, false) }
        return compose.onAllNodesWithText(text)[0]
    }

    fun click(text: String) {
        node(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun type(label: String, value: String) {
        node(label).performTextInput(value)
    }

    /** Waits until the screen stops changing, for at most ten seconds. */
    fun settle() {
        var last = ""
        var stable = 0
        val end = System.currentTimeMillis() + 10_000
        while (stable < 3 && System.currentTimeMillis() < end) {
            compose.waitForIdle()
            Thread.sleep(100)
            val now = screen()
            if (now == last) stable++ else stable = 0
            last = now
        }
    }

    /** One line per thing shown: [button], label: field value, or text. */
    fun screen(): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
            val field = config.getOrNull(SemanticsProperties.EditableText)
            when {
                field != null -> lines += "$text: $field"
                config.getOrNull(SemanticsProperties.Role) == Role.Button -> lines += "[$text]"
                text.isNotEmpty() -> lines += text
            }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return lines.joinToString("\n")
    }
}
