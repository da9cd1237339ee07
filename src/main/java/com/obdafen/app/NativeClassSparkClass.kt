/*
 * A classroom's id and name, optional code, grade and section, and a student count.
 */
package com.obdafen.app

data class NativeClassSparkClass(
    val id: String,
    val name: String,
    val code: String?,
    val gradeLevel: String?,
    val section: String?,
    val studentCount: Int,
)
