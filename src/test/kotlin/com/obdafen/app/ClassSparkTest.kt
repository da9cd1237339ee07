/*
 * UI and API tests of the class points board and the attendance register, run as a signed-in
 * sample teacher. Some tests drive the app by clicks. Others load the same register through a
 * separate NativeClassSparkController acting as a second device, then check the server's stored
 * roster or how the app reacts to a conflicting save.
 */
package com.obdafen.app

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A 2000dp-high screen lets the lazy lists compose all their rows, so clicks find them without
 * scrolling.
 */
@Config(qualifiers = "h2000dp")
class ClassSparkTest : AppTest() {
    private fun openTodaysRegister() {
        signInAs("ann")
        app.click("Attendance")
        app.click("Year 4 Maths · 08:00–08:45")
        // The fresh register shows revision 0, and each save below raises it by one.
        app.waitFor("Revision 0")
    }

    /** A second teacher's device: today's register of Year 4 Maths in a controller of its own. */
    private suspend fun registerElsewhere(token: String) = NativeClassSparkController().apply {
        loadAttendanceSlots(token)
        loadAttendanceBoard(token, attendanceSlots.first { it.className == "Year 4 Maths" })
    }

    @Test fun awardsChangeTotalsAsTheCategoriesSay() {
        signInAs("ann")
        app.click("ClassSpark")
        app.click("Refresh")
        app.click("Year 4 Maths")
        app.click("Mia Chen")
        app.click("Helping others")
        // The cards merge their texts, so the name and the new total are matched on one node.
        waitForCard("Mia Chen", "6 points")
        app.click("Noah Brooks")
        app.click("Remove points")
        app.click("Off task")
        waitForCard("Noah Brooks", "-1 points")
        app.click("Mia Chen")
        app.click("Close")
        compose.waitUntil(10_000) { app.count("Choose points") == 0 }
    }

    @Test fun registerShowsWhatWasSavedAndTakesACorrection() {
        openTodaysRegister()
        app.click("Mia Chen")
        // Each tap moves a pupil one status on. One tap gives absent and two give late, and three
        // more taps bring the first pupil from absent back to present.
        repeat(2) { app.click("Noah Brooks") }
        app.click("Save")
        app.waitFor("Revision 1")
        waitForCard("Mia Chen", "absent")
        waitForCard("Noah Brooks", "late")
        repeat(3) { app.click("Mia Chen") }
        app.click("Save")
        app.waitFor("Revision 2")
        waitForCard("Mia Chen", "present")
    }

    @Test fun pickerSkipsTheAbsentAndFindsNobodyWhenAllAreAbsent() {
        openTodaysRegister()
        // Marking four pupils absent leaves one to pick. Once that pupil is marked absent too, the
        // picker finds nobody.
        listOf("Mia Chen", "Noah Brooks", "Olivia Grant", "Leo Santos").forEach { app.click(it) }
        app.click("Pick")
        app.waitFor("Picked: Ava Kim")
        app.click("Close")
        app.click("Ava Kim")
        app.click("Pick")
        app.waitFor("Nobody to pick")
    }

    @Test fun saveSendsArrivalForLateAndAReasonForExcused() = runBlocking {
        signInAs("ann")
        val register = registerElsewhere(token())
        // The map is sent as local edits. The checks below show that the late row got an arrival
        // time in HH:mm form, the excused row got excuseType approved_other, and an untouched
        // pupil stayed present.
        assertTrue(register.saveAttendance(token(), mapOf("st2" to "late", "st3" to "excused")))
        val roster = Api.call("attendance-rpc", JSONObject().put("action", "load_register").put("occurrenceId", register.attendanceRegister!!.occurrence.id), token()).getJSONArray("roster")
        val rows = (0 until roster.length()).map { roster.getJSONObject(it) }.associateBy { it.getString("studentId") }
        assertEquals("late", rows.getValue("st2").getString("status"))
        assertTrue(rows.getValue("st2").getString("arrivalTime").matches(Regex("\\d\\d:\\d\\d")))
        assertEquals("approved_other", rows.getValue("st3").getString("excuseType"))
        assertEquals("present", rows.getValue("st1").getString("status"))
    }

    @Test fun staleRevisionIsRefusedWithTheServersMessage() {
        openTodaysRegister()
        // The second controller's save, even with no edits, leaves the app holding an older
        // revision, so the app's own save is refused with the server's text.
        runBlocking { registerElsewhere(token()).saveAttendance(token(), emptyMap()) }
        app.click("Save")
        app.waitFor("This register was changed elsewhere. Reload it and try again.")
    }
}
