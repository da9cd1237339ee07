package com.obdafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A rounded panel; cornerRadius is in dp. */
@Composable
fun KiwiPanel(modifier: Modifier, cornerRadius: Int, content: @Composable () -> Unit) {
    Surface(modifier, shape = RoundedCornerShape(cornerRadius.dp), color = MaterialTheme.colorScheme.surfaceVariant, content = content)
}

enum class MascotState { Notification }

/** Placeholder mascot: one solid circle in the state's colour. */
@Composable
fun KiwiMascot(state: MascotState, size: Dp) {
    val color = when (state) {
        MascotState.Notification -> MaterialTheme.colorScheme.tertiary
    }
    Box(Modifier.size(size).background(color, CircleShape))
}
