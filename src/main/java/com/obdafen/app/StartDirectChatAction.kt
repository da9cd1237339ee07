/*
 * Sets chatBusy while the model opens a direct chat, passing any non-null conversation to onChat.
 */
package com.obdafen.app

import androidx.compose.runtime.MutableState

internal suspend fun startDirectChatAction(
    model: AppModel,
    user: MobileUser,
    onChat: (Conversation) -> Unit,
    chatBusy: MutableState<Boolean>
) {
    chatBusy.value = true
    model.startDirectChat(user)?.let(onChat)
    chatBusy.value = false
}
