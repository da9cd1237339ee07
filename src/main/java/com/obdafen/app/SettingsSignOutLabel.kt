/*
 * Draws the content of a sign-out button row. While signingOutAfterDeletion is true, an 18dp
 * spinner and an 8dp gap come before the "Sign out" text. It reads the same shared state that
 * signOutAfterDeletion sets back to false, so the spinner disappears once sign-out returns.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsSignOutLabel(
    private val signingOutAfterDeletion: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (signingOutAfterDeletion.value) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text("Sign out")
    }
}
