/*
 * Draws one settings card as a lazy-list item: a White/Black theme picker, two information rows
 * and the account-deletion entry points. Theme taps go straight to the model through updateTheme.
 * The MutableState holders belong to the caller, which shares them with its delete dialog. This
 * class writes the dialog fields only when the dialog is opened, and it hands notify to the
 * trailing control of the sync row. The composable invoke is an extension on LazyItemScope, so it
 * can only be called where that receiver is in scope, such as inside a lazy list's item block.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references to the caller's state and scope, so every value this card sets is visible
 * to the caller's other composables.
 */
internal class SettingsAppearanceItem(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val notify: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val confirmEmail: MutableState<String>,
    private val currentPassword: MutableState<String>,
    private val localDeletionError: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each direct child of the Column is separated by 14.dp: the title, the theme row, the
        // divider, both list items and both buttons.
        KiwiPanel(Modifier.fillMaxWidth(), 26) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Appearance", style = MaterialTheme.typography.titleLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both choices use weight(1f), so they split the row's width equally.
                    // Selection is an exact string match on model.theme. Any value other than
                    // "white" or "black" leaves neither choice marked as selected.
                    ThemeChoice(
                        "White",
                        Icons.Default.LightMode,
                        model.theme == "white",
                        { model.updateTheme("white") },
                        Modifier.weight(1f)
                    )
                    ThemeChoice(
                        "Black",
                        Icons.Default.DarkMode,
                        model.theme == "black",
                        { model.updateTheme("black") },
                        Modifier.weight(1f)
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // This row has no trailing control and only shows information. A transparent
                // container lets the panel's own background show through.
                ListItem(
                    headlineContent = { Text("日志通知", fontWeight = FontWeight.Bold) },
                    supportingContent = { Text("提醒晚上 11:45 补志 / 断签前提醒") },
                    leadingContent = { KiwiMascot(state = MascotState.Notification, size = 36.dp) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                // notify is used only here. It is passed to the trailing control, which can read
                // and change the caller's state directly.
                ListItem(
                    headlineContent = { Text("同步状态", fontWeight = FontWeight.Bold) },
                    supportingContent = { Text("Apple / Google 登录需原生凭据") },
                    leadingContent = { KiwiMascot(state = MascotState.Notification, size = 36.dp) },
                    trailingContent = { SettingsTrailingContent(notify) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
                // Opening the dialog also clears the email, the password and any earlier error in
                // the same click. Without that, a reopened dialog would show the values and error
                // from the last attempt. The button is enabled only while model.email has a
                // non-whitespace character. A blank or empty email disables it.
                OutlinedButton(
                    onClick = {
                        showDeleteDialog.value = true
                        confirmEmail.value = ""
                        currentPassword.value = ""
                        localDeletionError.value = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = model.email.isNotBlank(),
                    shape = RoundedCornerShape(17.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    // The icon has no content description, so screen readers rely on the text
                    // label that follows.
                    Icon(Icons.Default.DeleteForever, null)
                    Spacer(Modifier.width(8.dp))
                    Text("删除账号", fontWeight = FontWeight.Bold)
                }
                // A placeholder until real sign-in is connected, so it stays disabled; deletion goes
                // through the button above and its dialog. The call runs on the caller's scope, so it
                // ends only when that scope is cancelled, not when this item leaves composition.
                OutlinedButton(
                    onClick = { scope.launch { model.deleteAccount() } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = false,
                    shape = RoundedCornerShape(17.dp)
                ) {
                    Text("账号删除会在真实登录接入后启用", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
