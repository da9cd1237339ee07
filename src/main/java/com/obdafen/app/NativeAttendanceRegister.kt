/*
 * Bundles one attendance occurrence with its list of roster rows.
 */
package com.obdafen.app

data class NativeAttendanceRegister(
    val occurrence: NativeAttendanceOccurrence,
    val roster: List<NativeAttendanceRosterRow>,
)
