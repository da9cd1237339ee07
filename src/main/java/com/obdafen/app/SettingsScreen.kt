/*
 * Builds the settings list: the appearance section, role choices, sign-out and an account-deletion
 * flow. The deletion state lives in remembered MutableState objects created here.
 * SettingsAppearanceItem, the dialog form, DeleteAccountButton and DeletionRequested all share
 * them, so they see one copy. Calls that must outlive the screen, the role switch and both
 * sign-outs, run on the model's viewModelScope. The screen's own scope goes only to the appearance
 * item and the delete button.
 */
package com.obdafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    // All states here use remember, so they reset when the screen leaves composition or the
    // activity is recreated.
    val notify = remember { mutableStateOf(true) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val confirmEmail = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val localDeletionError = remember { mutableStateOf<String?>(null) }
    val submittingDeletion = remember { mutableStateOf(false) }
    val submittedRequest = remember { mutableStateOf<AccountErasureRequest?>(null) }
    val signingOutAfterDeletion = remember { mutableStateOf(false) }
    // Rebuilt only when model or scope change; the states it captures are remembered above, so it
    // keeps pointing at the same state objects.
    val appearance = remember(model, scope) { SettingsAppearanceItem(model, scope, notify, showDeleteDialog, confirmEmail, currentPassword, localDeletionError) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { with(appearance) { invoke() } }
        model.accountDeletionError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Once a request is stored, its status card appears right under the errors.
        submittedRequest.value?.let { request -> item { DeletionRequested(model, request, signingOutAfterDeletion, submittedRequest) } }
        item { Text("Role", style = MaterialTheme.typography.titleMedium) }
        items(model.roles) { role ->
            // The model's scope, so that leaving Settings does not cancel the switch.
            val switch = remember(model, role) { SettingsSwitchRoleAction(model.viewModelScope, model, role) }
            // The radio button and the whole row run the same action, and the button is marked
            // only for the model's current role.
            ListItem(
                headlineContent = { Text(roleLabel(role)) },
                leadingContent = { RadioButton(selected = role == model.role, onClick = switch) },
                modifier = Modifier.clickable(onClick = switch),
            )
        }
        item {
            // The model's scope, so that the logout call outlives this screen.
            OutlinedButton({ model.viewModelScope.launch { signOutAction(model) } }, Modifier.fillMaxWidth()) { Text("Sign out") }
        }
    }
    if (showDeleteDialog.value) {
        // Classes do not stand in for composable lambdas at run time, so they are called from one.
        val form = remember(model) { SettingsDeletionForm(model, confirmEmail, submittingDeletion, localDeletionError, currentPassword) }
        // While a deletion is being submitted, neither tapping outside nor Cancel can close the
        // dialog.
        AlertDialog(
            onDismissRequest = { if (!submittingDeletion.value) showDeleteDialog.value = false },
            title = { Text("Delete account") },
            text = { form() },
            confirmButton = { DeleteAccountButton(scope, model, submittingDeletion, localDeletionError, confirmEmail, currentPassword, submittedRequest, showDeleteDialog) },
            dismissButton = { TextButton({ showDeleteDialog.value = false }, enabled = !submittingDeletion.value) { Text("Cancel") } },
        )
    }
}

/** A submitted deletion request with its deadline, and the sign-out that follows it. */
@Composable
private fun DeletionRequested(
    model: AppModel,
    request: AccountErasureRequest,
    signingOutAfterDeletion: MutableState<Boolean>,
    submittedRequest: MutableState<AccountErasureRequest?>,
) {
    // Remembered without keys, so one label object is kept for this card's lifetime.
    val label = remember { SettingsSignOutLabel(signingOutAfterDeletion) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The deadline text shows request.deadline exactly as the model holds it.
        Text("Deletion request ${request.id}: ${request.status}", style = MaterialTheme.typography.titleMedium)
        Text("You will have an answer by ${request.deadline}.")
        // The flag is set before the launch, so the button turns disabled at once and a second tap
        // cannot start another sign-out.
        Button(
            onClick = {
                signingOutAfterDeletion.value = true
                model.viewModelScope.launch { signOutAfterDeletion(model, signingOutAfterDeletion, submittedRequest) }
            },
            enabled = !signingOutAfterDeletion.value,
            modifier = Modifier.fillMaxWidth(),
        ) { label(this) }
    }
}
