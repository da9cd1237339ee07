/*
 * Turns one attendance-board load into a no-argument callback that starts a coroutine each time it
 * is called.
 */
package com.obdafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AttendanceBoardLauncher(
    private val scope: CoroutineScope,
    private val controller: NativeClassSparkController,
    private val token: String,
    private val slot: NativeAttendanceSlot,
) : () -> Unit
    {
        override fun invoke() {
            // Returns at once, and repeated calls launch separate loads.
            scope.launch {
                controller.loadAttendanceBoard(token, slot)
            }
        }
    }
