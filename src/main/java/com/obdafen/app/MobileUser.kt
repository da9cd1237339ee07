/*
 * Immutable user record where a single role sits beside a roles list, and avatar, campus, school
 * and team may be null.
 */
package com.obdafen.app

data class MobileUser(
    val id: String,
    val firstName: String,
    val lastName: String,
    val displayName: String,
    val email: String,
    val role: String,
    val roles: List<String>,
    val category: String,
    val avatarUrl: String?,
    val campusName: String?,
    val schoolName: String?,
    val teamName: String?,
)
