/*
 * The start run (see README): under Robolectric it starts the app through AppHost against the
 * backend stand-in with the data file obdafen.data, prints what the first screen shows, then plays
 * the steps of the file obdafen.steps, printing the screen after each:
 *   click TEXT | type LABEL = VALUE | totp LABEL = BASE32KEY (types the key's current code)
 *   google EMAIL (the device's Google account; "google" alone: none) | restart
 */
package com.obdafen.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val app = AppHost(compose, JSONObject(File(System.getProperty("obdafen.data") ?: "stubs/sample-data.json").readText()))
        try {
            app.settle()
            println("== ObdaFen\n" + app.screen())
            val steps = System.getProperty("obdafen.steps")?.let { File(it).readLines() }.orEmpty()
            for (step in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val verb = step.substringBefore(' ')
                val rest = step.substringAfter(' ', "")
                val (label, value) = rest.split("=", limit = 2).map { it.trim() } + ""
                when (verb) {
                    "click" -> app.click(rest)
                    "type" -> app.type(label, value)
                    "totp" -> app.type(label, totpCode(value, Instant.now()))
                    "google" -> if (rest.isBlank()) System.clearProperty("obdafen.google.account") else System.setProperty("obdafen.google.account", rest)
                    "restart" -> app.restart()
                    else -> error("Unknown step: $step")
                }
                app.settle()
                println("== $step\n" + app.screen())
            }
        } finally {
            app.stop()
        }
    }
}
