/*
 * Holds one attendance slot: class, date and times, optional lesson fields, and a start flag with
 * an optional reason.
 */
package com.obdafen.app

data class NativeAttendanceSlot(
    val slotId: String,
    val scheduledDate: String,
    val classId: String,
    val className: String,
    val startTime: String,
    val endTime: String,
    val occurrenceId: String?,
    val occurrenceLessonId: String?,
    val occurrenceLessonTitle: String?,
    val suggestedLessonId: String?,
    val suggestedLessonTitle: String?,
    val canStart: Boolean,
    val blockedReason: String?,
)
