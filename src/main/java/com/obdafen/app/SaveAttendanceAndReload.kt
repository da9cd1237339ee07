/*
 * Saves the local attendance map through the controller. Only on success does it clear the dirty
 * flag, give haptic feedback, reload the selected slot's board and refill the map from that
 * board's students.
 */
package com.obdafen.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal suspend fun saveAttendanceAndReload(
    controller: NativeClassSparkController,
    token: String,
    attendance: SnapshotStateMap<String, String>,
    haptics: HapticFeedback,
    dirtyAttendance: MutableState<Boolean>
) {
    val saved = controller.saveAttendance(token, attendance)
    // On a failed save, the local edits and the dirty flag stay as they are.
    if (!saved) return
    dirtyAttendance.value = false
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // With no selected slot nothing is reloaded, but the map is still rebuilt from the current
    // board.
    controller.selectedAttendanceSlot?.let { slot ->
        controller.loadAttendanceBoard(token, slot, false)
    }
    // Replace local edits with the attendance the reloaded board reports.
    attendance.clear()
    controller.board?.students?.forEach { student ->
        attendance[student.id] = student.attendance
    }
}
