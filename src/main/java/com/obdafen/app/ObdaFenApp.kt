/*
 * Chooses between sign-in and the main screen by whether the model holds a token, and runs the
 * sign-in form. The form has two steps: email and password or Google first, then a verification
 * code once the model holds a challenge. Every action goes to the model, and the screen only reads
 * back its busy flag, challenge and error.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Signed out: the sign-in screen; signed in: the main screen. */
@Composable
internal fun ObdaFenApp(model: AppModel) {
    if (model.token == null) SignInScreen(model) else MainScreen(model)
}

@Composable
private fun SignInScreen(model: AppModel) {
    val context = LocalContext.current
    // All three fields use rememberSaveable, so typed text survives recreation, and the email and
    // password stay in state while the code step is showing.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ObdaFen", style = MaterialTheme.typography.headlineLarge)
        // A non-null challenge swaps the credential fields for the code field.
        if (model.challenge == null) {
            OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // The email is trimmed before submission but the password is passed as typed; the
            // button needs a non-blank email, a non-empty password and no request in progress.
            Button({ model.submitLogin(identifier.trim(), password) }, Modifier.fillMaxWidth(), enabled = !model.busy && identifier.isNotBlank() && password.isNotEmpty()) { Text("Sign in") }
            // Google sign-in receives the composition's Context from LocalContext.
            OutlinedButton({ model.submitGoogle(context) }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Sign in with Google") }
        } else {
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Verification code") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            // The code is trimmed, and a code of spaces alone leaves the button disabled.
            Button({ model.submitVerification(code.trim()) }, Modifier.fillMaxWidth(), enabled = !model.busy && code.isNotBlank()) { Text("Verify") }
        }
        if (model.busy) CircularProgressIndicator(Modifier.size(28.dp))
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
