/*
 * Runs an animated random pick of a present student, writing each step into the caller's
 * MutableState holders. Absence is judged from the local attendance edit first, then the board
 * value. During the spin, a random candidate is shown and a tick cue plays at each of twelve
 * slowing intervals. The final pick comes from a separate pool and is remembered in lastPickedId.
 */
package com.obdafen.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

internal suspend fun pickRandomStudent(
    board: NativeClassSparkBoard,
    attendance: SnapshotStateMap<String, String>,
    context: Context,
    haptics: HapticFeedback,
    pickerStudent: MutableState<NativeClassSparkStudent?>,
    pickerOpen: MutableState<Boolean>,
    pickerSpinning: MutableState<Boolean>,
    lastPickedId: MutableState<String?>
) {
    // Students not marked absent, preferring the local edit over the board value.
    val candidates = board.students.filter { student ->
        (attendance[student.id] ?: student.attendance) != "absent"
    }
    // With nobody present, the picker opens with a null student and no spin or sound.
    if (candidates.isEmpty()) {
        pickerStudent.value = null
        pickerOpen.value = true
        return
    }
    pickerOpen.value = false
    pickerSpinning.value = true
    // Growing pauses between ticks so the spin slows down before the final pick.
    val delays = listOf(55L, 55L, 60L, 65L, 70L, 80L, 90L, 105L, 125L, 150L, 180L, 220L)
    // The twelve pauses total 1255 ms, so the spin lasts about 1.3 seconds before the final pick.
    try {
        for (delayMillis in delays) {
            pickerStudent.value = candidates.random()
            playBundledClassSparkCue(context, R.raw.classspark_tick)
            delay(delayMillis)
        }
        // The final pick is drawn from a pool built from all board students, the attendance map
        // and the previous pick's id, not from the spin candidates.
        val pool = nativeClassSparkPickerPool(board.students, attendance, lastPickedId.value)
        pickerStudent.value = pool.random()
        lastPickedId.value = pickerStudent.value?.id
        playBundledClassSparkCue(context, R.raw.classspark_complete)
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        pickerOpen.value = true
    } finally {
        pickerSpinning.value = false
    }
}
