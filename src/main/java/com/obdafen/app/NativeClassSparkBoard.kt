/*
 * Bundles a classroom, its students, categories and an attendance date string into one value.
 */
package com.obdafen.app

data class NativeClassSparkBoard(
    val classroom: NativeClassSparkClass,
    val students: List<NativeClassSparkStudent>,
    val categories: List<NativeClassSparkCategory>,
    val attendanceDate: String,
)
