/*
 * Summarises one conversation for a list, defaulting to direct type with no last-message time.
 */
package com.obdafen.app

data class Conversation(
    val id: String,
    val name: String,
    val lastMessage: String,
    val unreadCount: Int,
    val type: String = "direct",
    val lastMessageAt: String? = null,
)
