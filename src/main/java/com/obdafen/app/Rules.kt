package com.obdafen.app

/** Only "white" and "black" stay; anything else, null included, is "white". */
fun normalizeAppearance(value: String?): String = if (value == "black") "black" else "white"

/** Lowercase, with spaces and hyphens as underscores: "Head Teacher" gives "head_teacher". */
fun normalizeDirectoryRole(role: String): String = role.trim().lowercase().replace(' ', '_').replace('-', '_')

/** Roles that have the Tasks tab. */
val staffTaskRoles = setOf("admin", "principal", "teacher", "staff")

/** Roles that teach: the dashboard, ClassSpark and the weekly schedule. */
val teachingRoles = setOf("teacher")

/** "head_teacher" gives "Head teacher". */
fun roleLabel(role: String): String = normalizeDirectoryRole(role).replace('_', ' ').replaceFirstChar { it.uppercase() }

/** One copy per id, the newer one winning, ordered oldest first. */
fun mergeChatMessages(existing: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> =
    (existing + incoming).associateBy { it.id }.values.sortedBy { it.createdAt }

/** The typed email must be the account's, ignoring surrounding spaces and letter case. */
fun accountDeletionEmailMatches(confirmEmail: String, accountEmail: String): Boolean =
    accountEmail.isNotBlank() && confirmEmail.trim().equals(accountEmail.trim(), ignoreCase = true)

/**
 * Students not absent, a local attendance edit counting before the board's; the last picked one
 * is left out while anyone else is left.
 */
fun nativeClassSparkPickerPool(students: List<NativeClassSparkStudent>, attendance: Map<String, String>, lastPickedId: String?): List<NativeClassSparkStudent> {
    val present = students.filter { (attendance[it.id] ?: it.attendance) != "absent" }
    return present.filter { it.id != lastPickedId }.ifEmpty { present }
}
