/*
 * One class occurrence on a local date, with a status and an integer revision.
 */
package com.obdafen.app

data class NativeAttendanceOccurrence(
    val id: String,
    val classId: String,
    val className: String,
    val lessonTitle: String?,
    val localDate: String,
    val status: String,
    val revision: Int,
)
