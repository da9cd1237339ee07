/*
 * Holds one schedule entry: day number, start and end text, title.
 */
package com.obdafen.app

data class WeekScheduleItem(
    val id: String,
    val day: Int,
    val start: String,
    val end: String,
    val title: String,
    val curriculum: String?,
    val school: String?,
)
