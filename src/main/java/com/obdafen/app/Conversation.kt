package com.obdafen.app

/**
 * When omitted, type defaults to "direct" and lastMessageAt to null.
 */
data class Conversation(
    val id: String,
    val name: String,
    val preview: String,
    val unread: Int,
    val type: String = "direct",
    val lastMessageAt: String? = null,
)
