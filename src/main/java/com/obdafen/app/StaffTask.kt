/*
 * Holds one task's fields; description, myStatus, notes and delayReason may be null.
 */
package com.obdafen.app

data class StaffTask(
	val id: String,
	val title: String,
	val description: String?,
	val deadline: String,
	val priority: String,
	val status: String,
	val createdBy: String,
	val myStatus: String?,
	val notes: String?,
	val delayReason: String?,
	val assigneeIds: List<String>,
)
