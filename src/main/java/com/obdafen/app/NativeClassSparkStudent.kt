/*
 * Bundles one student's id, name, points, attendance text and avatar.
 */
package com.obdafen.app

data class NativeClassSparkStudent(
    val id: String,
    val name: String,
    val points: Int,
    val attendance: String,
    val avatar: NativeClassSparkAvatar,
)
