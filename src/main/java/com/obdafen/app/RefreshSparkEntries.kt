/*
 * Reloads whichever list the screen began with, either attendance slots or classes, just as
 * loadSparkEntries does.
 */
package com.obdafen.app

internal suspend fun refreshSparkEntries(
    beginInAttendance: Boolean,
    controller: NativeClassSparkController,
    token: String,
) {
    if (beginInAttendance) controller.loadAttendanceSlots(token) else controller.loadClasses(token)
}
