/*
 * Identifies one school in a directory, where campusId may be null.
 */
package com.obdafen.app

data class DirectorySchool(
    val id: String,
    val name: String,
    val campusId: String?,
)
