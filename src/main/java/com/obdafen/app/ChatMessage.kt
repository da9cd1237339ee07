/*
 * Holds one chat message with its conversation, sender, text, message type, edit flag and the ids
 * of users who read it.
 */
package com.obdafen.app

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val sender: ChatSender,
    val content: String,
    val messageType: String,
    val edited: Boolean,
    val readByUserIds: List<String>,
    val createdAt: String,
)
