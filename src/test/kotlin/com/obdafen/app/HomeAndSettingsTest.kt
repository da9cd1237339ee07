/*
 * UI tests of the home dashboard, weekly schedule, settings and account deletion. Each test starts
 * from the sample data and signs in. Routes, role switches, a restart and the theme choice are
 * checked only through visible text and semantics.
 */
package com.obdafen.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class HomeAndSettingsTest : AppTest() {
    @Config(qualifiers = "h2000dp")
    @Test fun teacherSeesTheWeekMondayToSunday() {
        signInAs("ann")
        app.click("Schedule")
        app.waitFor("Weekly schedule")
        app.waitFor("Weekend study club")
        // Finds each weekday's line in the screen text; indexOf gives -1 for a missing day, which
        // the check rejects. The indexes must rise from Monday to Sunday, matching sortedWeekdays,
        // which moves day 0 to the end.
        val days = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday").map { app.screen().lines().indexOf(it) }
        assertTrue(days.toString(), days.all { it >= 0 } && days == days.sorted())
    }

    @Test fun dashboardRoutesOpenClassSpark() {
        signInAs("ann")
        app.click("Attendance")
        app.waitFor("Today's registers")
        app.click("Home")
        app.click("Classes")
        app.waitFor("Year 4 Maths")
        // The attendance heading must be gone, showing that the route led to the classes screen.
        assertEquals(0, app.count("Today's registers"))
    }

    @Test fun themeChoiceSurvivesRestart() {
        signInAs("ann")
        app.click("Settings")
        app.click("Black")
        // The selection is read again through semantics after the restart, so it has to come from
        // stored settings.
        app.restart()
        app.click("Settings")
        compose.onNodeWithText("Black").assertIsSelected()
    }

    @Test fun roleSwitchChangesHome() {
        signInAs("ann")
        app.click("Settings")
        app.click("Admin")
        app.click("Home")
        app.waitFor("Admin")
        assertEquals(0, app.count("Today's registers"))
    }

    @Test fun deletionNeedsTheAccountsEmailThenSignsOut() {
        signInAs("ann")
        app.click("Settings")
        app.click("删除账号")
        // One letter short, the button stays disabled. Typing the last letter completes the
        // address and enables it.
        app.type("Confirmation email", "ann@harbor.schoo")
        compose.onNodeWithText("Request deletion").assertIsNotEnabled()
        app.type("Confirmation email", "l")
        compose.onNodeWithText("Request deletion").assertIsEnabled()
        app.click("Request deletion")
        app.waitFor("You will have an answer by")
        app.click("Sign out")
        app.waitFor("Sign in with Google")
    }

    @Config(qualifiers = "h2000dp")
    @Test fun deletionAfterTenMinutesNeedsThePassword() {
        signInAs("ann")
        // The backend clock runs eleven minutes ahead, so the sign-in lies more than ten minutes
        // back and the server asks for the password.
        clockAhead = Duration.ofMinutes(11)
        app.click("Settings")
        app.click("账号删除会在真实登录接入后启用")
        // settle lets that click's effects finish before the check that no password prompt has
        // appeared.
        app.settle()
        assertEquals(0, app.count("Enter your current password"))
        app.click("删除账号")
        app.type("Confirmation email", "ann@harbor.school")
        app.click("Request deletion")
        app.waitFor("Enter your current password to confirm this request.")
    }
}
