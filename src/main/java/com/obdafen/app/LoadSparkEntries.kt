/*
 * Loads the attendance slots when the screen begins in attendance, otherwise the class list, with
 * the same token.
 */
package com.obdafen.app

internal suspend fun loadSparkEntries(
    beginInAttendance: Boolean,
    controller: NativeClassSparkController,
    token: String,
) {
    if (beginInAttendance) {
        controller.loadAttendanceSlots(token)
    } else {
        controller.loadClasses(token)
    }
}
