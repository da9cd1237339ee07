/*
 * A category's id, title, type string and integer point value.
 */
package com.obdafen.app

data class NativeClassSparkCategory(
    val id: String,
    val title: String,
    val type: String,
    val points: Int,
)
