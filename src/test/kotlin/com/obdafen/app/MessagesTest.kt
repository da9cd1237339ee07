/*
 * Tests conversations, sending messages and the staff directory against sample data padded with
 * fifty pupils. Two tests place a local HTTP proxy before the backend by rewriting the
 * obdafen.api.url system property, so they can count or change requests and fake a lost reply.
 * Those tests then drive an AppModel directly with the stored session token instead of using the
 * screens. stopApp shuts the proxy down before the app.
 */
package com.obdafen.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h2000dp")
class MessagesTest : AppTest() {
    /**
     * Set only by through, and stopped in stopApp so the port is released between tests.
     */
    private var proxy: HttpServer? = null

    /** The sample data with fifty more pupils, so that the directory has a second page. */
    override fun data() = super.data().apply {
        // Fifty pupils, p0 to p49, join the sample users, which brings the directory to 59 people,
        // more than one page.
        repeat(50) { getJSONArray("users").put(JSONObject("""{"id":"p$it","email":"p$it@harbor.school","firstName":"Pupil","lastName":"P$it","roles":["student"],"category":"student","organizationId":"org1"}""")) }
    }

    override fun stopApp() {
        // Stops at once, with zero delay, before the app shuts down.
        proxy?.stop(0)
        super.stopApp()
    }

    /** Puts a proxy before the backend: change may rewrite a request, and answers true to drop its reply. */
    private fun through(change: (JSONObject) -> Boolean) {
        // The backend address is read before the property is replaced below, so the proxy forwards
        // to the backend.
        val target = System.getProperty("obdafen.api.url")
        // Port 0 lets the system pick a free port, which is read back from address.port.
        proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                // change runs before forwarding, so any rewrite it makes to body is what the
                // backend receives.
                val drop = change(body)
                val connection = URL(target + exchange.requestURI.path).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.setRequestProperty("x-session-token", exchange.requestHeaders.getFirst("x-session-token"))
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // When drop is true the backend has still handled the request, but the app gets a
                // 502 with an error body, as if the reply was lost.
                val code = if (drop) 502 else connection.responseCode
                // errorStream is non-null for error codes, so backend refusals pass through with
                // their body.
                val answer = if (drop) """{"error":"The connection dropped."}""".toByteArray() else (connection.errorStream ?: connection.inputStream).readBytes()
                exchange.sendResponseHeaders(code, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            start()
            // Points later API calls at the proxy.
            System.setProperty("obdafen.api.url", "http://127.0.0.1:${address.port}")
        }
    }

    /**
     * A model separate from the screens, given the app's stored token so its calls act as the
     * signed-in user.
     */
    private fun model() = AppModel().apply { token = token() }

    private fun openBen() {
        signInAs("ann")
        app.click("Messages")
        waitForCard("Ben Okafor", "3 unread")
        app.click("Ben Okafor")
    }

    @Test fun openingAnUnreadConversationClearsItsCountAndLoadsOlder() {
        openBen()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Load older") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.click("Load older")
        // The button disappearing after the click shows that no older page is left.
        compose.waitUntil(10_000) { app.count("Load older") == 0 }
        app.click("Back")
        app.waitFor("Year 4 team")
        // Back in the list, the unread count must have been cleared by opening the conversation.
        assertEquals(0, app.count("3 unread"))
    }

    @Test fun sentMessageShowsAndBecomesThePreview() {
        openBen()
        app.type("Message", "See you at nine")
        app.click("Send")
        app.waitFor("See you at nine")
        app.click("Back")
        waitForCard("Ben Okafor", "See you at nine")
    }

    /** On the start run's default screen, where a profile with a team line is taller than the window. */
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun directoryLeadsToADirectChatTheOtherUserSeesUnread() {
        signInAs("ann")
        app.click("Messages")
        app.click("Directory")
        // The directory first counts 59 people, and Load more disappears once the second page is
        // in. The search then narrows to one person, and after clearing it the Staff and campus
        // filters narrow to 6 and then 3.
        app.waitFor("59 people")
        app.click("Load more")
        compose.waitUntil(10_000) { app.count("Load more") == 0 }
        app.type("Search people", "Moreau")
        app.waitFor("1 people")
        compose.onNodeWithText("Search people").performTextReplacement("")
        app.click("Staff")
        app.waitFor("6 people")
        app.click("Bay Campus")
        app.waitFor("3 people")
        app.click("Farah Haddad")
        app.waitFor("Year 6 team")
        app.click("Send a message")
        app.type("Message", "Hello Farah")
        app.click("Send")
        app.waitFor("Hello Farah")
        // Signing out and back in as the recipient shows that the server stored the direct chat
        // with one unread message.
        app.click("Settings")
        app.click("Sign out")
        signInAs("farah")
        app.click("Messages")
        waitForCard("Ann Lee", "1 unread")
    }

    @Test fun blankIsNotSentAndAResendKeepsItsIdAndIsStoredOnce() {
        signInAs("ann")
        val sent = mutableListOf<String>()
        // Records each send_message id and drops only the first reply: add returns true, and size
        // == 1 holds only on the first call.
        through { it.optString("action") == "send_message" && sent.add(it.getString("clientMessageId")) && sent.size == 1 }
        val model = model()
        runBlocking {
            // Blank text is refused. The next call fails on the dropped reply, and the third call
            // is the resend.
            assertFalse(model.sendMessage("cv1", "   "))
            assertFalse(model.sendMessage("cv1", "Noon?"))
            assertTrue(model.sendMessage("cv1", "Noon?"))
            model.loadMessages("cv1")
        }
        // Both requests carried one clientMessageId, and the backend kept the message once
        // although it was received twice.
        assertEquals(listOf(sent[0], sent[0]), sent)
        assertEquals(1, model.messages.getValue("cv1").count { it.content == "Noon?" })
    }

    @Test fun appendedDirectoryPagesDropDuplicates() {
        signInAs("ann")
        // The list shifted on the server: the second page starts one user early.
        through { if (it.optString("action") == "list" && it.optInt("offset") > 0) it.put("offset", it.getInt("offset") - 1); false }
        val model = model()
        runBlocking {
            model.loadDirectory()
            model.loadDirectory(append = true)
        }
        // 59 shows that the repeated user was dropped when the page was appended.
        assertEquals(59, model.directoryUsers.size)
    }
}
