/*
 * Renders one student card in a lazy grid from a list of untyped items. A status held in the
 * shared attendance map takes the place of the status stored on the student. attendanceMode sets
 * the card's colour and dimming and decides whether absent students can be tapped. Each tap goes
 * to an AttendanceToggle that shares the attendance map, the dirty flag and the selected-student
 * state.
 */
package com.obdafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color

class StudentItemContent(
    private val items: List<Any?>,
    private val attendance: SnapshotStateMap<String, String>,
    private val controller: NativeClassSparkController,
    private val attendanceMode: MutableState<Boolean>,
    private val dirtyAttendance: MutableState<Boolean>,
    private val selectedStudent: MutableState<NativeClassSparkStudent?>,
)
    {
        @Composable
        operator fun invoke(
            scope: LazyGridItemScope,
            index: Int,
        ) {
            // Throws ClassCastException if the item at this index is not a student.
            val student: NativeClassSparkStudent = items[index] as NativeClassSparkStudent
            // A map entry keyed by the student id comes first, so a map value "late" over a stored
            // "absent" gives "late".
            val status: String = attendance[student.id] ?: student.attendance
            val absent: Boolean = status == "absent"
            // Absent students are dimmed and cannot be tapped outside attendance mode.
            val card: Modifier =
                Modifier
                    .fillMaxWidth()
                    .alpha(if (absent && !attendanceMode.value) 0.55f else 1.0f)
            // While the controller is saving, every card is disabled, even in attendance mode,
            // where absent students can otherwise be tapped.
            val tappable: Boolean =
                !controller.saving && (attendanceMode.value || !absent)
            val onClick: () -> Unit =
                remember(student, status) {
                    AttendanceToggle(attendance, student, status, attendanceMode, dirtyAttendance, selectedStudent)
                }
            val cardModifier: Modifier = card.clickable(enabled = tappable, onClick = onClick)
            val containerColor: Color =
                if (attendanceMode.value) {
                    // Any status other than absent or late, including an unknown string, gets the
                    // primary container colour.
                    when (status) {
                        "absent" -> MaterialTheme.colorScheme.errorContainer
                        "late" -> MaterialTheme.colorScheme.tertiaryContainer
                        else -> MaterialTheme.colorScheme.primaryContainer
                    }
                } else {
                    MaterialTheme.colorScheme.surface
                }
            Card(
                modifier = cardModifier,
                colors = CardDefaults.cardColors(containerColor = containerColor),
            ) {
                StudentCardContent(student, status, attendanceMode)
            }
        }
    }
