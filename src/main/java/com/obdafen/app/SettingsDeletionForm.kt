/*
 * Renders a scrolling confirmation form for an account-deletion request. It shows explanatory
 * text, the account email taken from the model, and single-line inputs for the typed email and the
 * current password. The form only reads and writes the MutableState holders passed in, so the
 * caller owns the values and any submit logic. Editing either field clears localDeletionError, and
 * both fields are disabled while submittingDeletion is true.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

internal class SettingsDeletionForm(
    private val model: AppModel,
    private val confirmEmail: MutableState<String>,
    private val submittingDeletion: MutableState<Boolean>,
    private val localDeletionError: MutableState<String?>,
    private val currentPassword: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // verticalScroll keeps the lower fields reachable on short screens or with the keyboard
        // open. rememberScrollState keeps the scroll position across recompositions.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            Text(
                "This submits a permanent account-deletion request for review. Your account is not deleted immediately, and Northwind will respond by the deadline shown after submission.",
            )
            Text(
                "To confirm, enter the email on this account exactly:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows model.email so the user can copy it exactly into the field below; nothing in
            // this form compares the two.
            Text(model.email, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = confirmEmail.value,
                onValueChange = {
                    confirmEmail.value = it
                    localDeletionError.value = null
                },
                enabled = !submittingDeletion.value,
                singleLine = true,
                label = { Text("Confirmation email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = currentPassword.value,
                onValueChange = {
                    currentPassword.value = it
                    localDeletionError.value = null
                },
                enabled = !submittingDeletion.value,
                singleLine = true,
                label = { Text("Current password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "If you signed in more than 10 minutes ago, enter your password. Social sign-in users can cancel, sign out, and sign in again before retrying.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Copying the value into a local val lets the null check smart-cast it to String for
            // Text.
            val deletionError = localDeletionError.value
            if (deletionError != null) {
                Text(
                    deletionError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
