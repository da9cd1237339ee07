package com.obdafen.app

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Plays a bundled cue; a failure to play is ignored. */
internal fun playBundledClassSparkCue(context: Context, resId: Int) {
    runCatching { MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() }; start() } }
}

private val attendanceStatuses = listOf("present", "absent", "late", "excused")

/**
 * A student's tap: in attendance mode it moves the student to the next status and marks the
 * register dirty; otherwise it selects the student.
 */
internal class AttendanceToggle(
    private val attendance: SnapshotStateMap<String, String>,
    private val student: NativeClassSparkStudent,
    private val status: String,
    private val attendanceMode: MutableState<Boolean>,
    private val dirtyAttendance: MutableState<Boolean>,
    private val selectedStudent: MutableState<NativeClassSparkStudent?>,
) : () -> Unit {
    override fun invoke() {
        if (attendanceMode.value) {
            attendance[student.id] = attendanceStatuses[(attendanceStatuses.indexOf(status) + 1) % attendanceStatuses.size]
            dirtyAttendance.value = true
        } else {
            selectedStudent.value = student
        }
    }
}

@Composable
internal fun StudentCardContent(student: NativeClassSparkStudent, status: String, attendanceMode: MutableState<Boolean>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(student.name, fontWeight = FontWeight.Bold)
        Text("${student.points} points", style = MaterialTheme.typography.bodySmall)
        if (attendanceMode.value) Text(status, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun ClassSparkPointModeCard(title: String, add: Boolean, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val color = when {
        !selected -> MaterialTheme.colorScheme.surfaceVariant
        add -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.errorContainer
    }
    Card(
        modifier = modifier.semantics { this.selected = selected }.clickable(enabled = enabled, onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = color),
    ) {
        Text(title, Modifier.padding(14.dp), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
internal fun nativeClassSparkPointsHeader(addingPoints: MutableState<Boolean>) {
    Text(if (addingPoints.value) "Positive behaviours" else "Needs work", style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun nativeClassSparkEmptyCategories(addingPoints: MutableState<Boolean>) {
    Text(
        if (addingPoints.value) "No positive categories in this class." else "No negative categories in this class.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Awards the category; on success the cue of its kind plays and the sheet closes. */
@Composable
internal fun nativeClassSparkCategoryItem(
    category: NativeClassSparkCategory,
    controller: NativeClassSparkController,
    scope: CoroutineScope,
    token: String,
    student: NativeClassSparkStudent,
    context: Context,
    addingPoints: MutableState<Boolean>,
    haptics: HapticFeedback,
    selectedStudent: MutableState<NativeClassSparkStudent?>,
) {
    Card(
        Modifier.fillMaxWidth().clickable(enabled = !controller.saving) {
            scope.launch {
                if (controller.award(token, student, category)) {
                    playBundledClassSparkCue(context, if (addingPoints.value) R.raw.classspark_positive else R.raw.classspark_negative)
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    selectedStudent.value = null
                }
            }
        },
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(category.title, Modifier.weight(1f))
            Text(if (category.points > 0) "+${category.points}" else "${category.points}", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun nativeClassSparkErrorItem(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error)
}
