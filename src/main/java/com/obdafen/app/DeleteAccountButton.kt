/*
 * Renders the confirm button for an account-deletion request and submits it. A click marks a
 * submission in flight, then a coroutine in the caller's scope sends the typed email and password
 * to the model, and the outcome is written back into caller-owned state holders that also drive
 * the button's enabled state and spinner.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DeleteAccountButton(
    scope: CoroutineScope,
    model: AppModel,
    submittingDeletion: MutableState<Boolean>,
    localDeletionError: MutableState<String?>,
    confirmEmail: MutableState<String>,
    currentPassword: MutableState<String>,
    submittedRequest: MutableState<AccountErasureRequest?>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // Keyed only on scope and model; the state holders are read through .value when the click
    // runs, so the latest typed email and password are sent.
    val onClick: () -> Unit = remember(scope, model) {
        {
            // Set before launching so the next recomposition disables the button at once, and any
            // earlier error is cleared.
            submittingDeletion.value = true
            localDeletionError.value = null
            scope.launch {
                val request = model.requestAccountDeletion(confirmEmail.value, currentPassword.value)
                // Reset in both outcomes; a null request means the submission failed.
                submittingDeletion.value = false
                if (request != null) {
                    submittedRequest.value = request
                    showDeleteDialog.value = false
                    confirmEmail.value = ""
                    currentPassword.value = ""
                } else {
                    localDeletionError.value = model.accountDeletionError
                        ?: "The deletion request could not be submitted."
                }
            }
        }
    }

    Button(
        onClick = onClick,
        enabled = accountDeletionEmailMatches(confirmEmail.value, model.email) && !submittingDeletion.value,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) {
        if (submittingDeletion.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onError,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text("Request deletion")
    }
}
