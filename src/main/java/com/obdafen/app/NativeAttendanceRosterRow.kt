/*
 * One attendance entry per enrollment, where every field except enrollment ID and student name may
 * be null.
 */
package com.obdafen.app

data class NativeAttendanceRosterRow(
    val enrollmentId: String,
    val studentId: String?,
    val studentName: String,
    val status: String?,
    val note: String?,
    val arrivalTime: String?,
    val excuseType: String?,
)
