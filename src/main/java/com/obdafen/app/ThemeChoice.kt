/*
 * Draws one appearance option as a filled button when it is selected and as an outlined button
 * otherwise, plus a notification switch bound to a state object owned by the caller.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One appearance choice; the selected one is a filled button. */
@Composable
fun ThemeChoice(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val content: @Composable () -> Unit = {
        Icon(icon, null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
    // The selected flag also goes into semantics, so tests and accessibility services can tell
    // which option is chosen, not only by button style. The theme test relies on this with
    // assertIsSelected.
    val choice = modifier.semantics { this.selected = selected }
    if (selected) Button(onClick, choice) { content() } else OutlinedButton(onClick, choice) { content() }
}

/** The notification switch. */
@Composable
fun SettingsTrailingContent(notify: MutableState<Boolean>) {
    // The switch only reads and writes the caller's state; the caller owns the value.
    Switch(checked = notify.value, onCheckedChange = { notify.value = it })
}
