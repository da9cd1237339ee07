/*
 * Shows one conversation row with an inset divider below it, and a tap on the row stores that
 * conversation's id in the caller's selection state.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ConversationListItem(conversation: Conversation, selected: MutableState<String?>) {
    // Keying on conversation keeps the same click lambda across recompositions until a different
    // conversation is passed in.
    val onClick = remember(conversation) { { selected.value = conversation.id } }

    ConversationRow(conversation, onClick)

    HorizontalDivider(
        modifier = Modifier.padding(start = 82.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
    )
}
