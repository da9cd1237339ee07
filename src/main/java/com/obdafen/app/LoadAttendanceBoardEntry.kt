/*
 * Suspends until the controller has loaded the board for this token and slot.
 */
package com.obdafen.app

internal suspend fun loadAttendanceBoardEntry(
    controller: NativeClassSparkController,
    token: String,
    slot: NativeAttendanceSlot,
) {
    controller.loadAttendanceBoard(token, slot)
}
