/*
 * Stand-in for the device's sign-in service: a Robolectric shadow of the framework CredentialManager
 * (listed in robolectric.properties, so the tests and the start run apply it). getCredential answers
 * with a Google ID token credential for the device account named by the system property
 * obdafen.google.account, and with "no credential" when none is set. The ID token is an unsigned
 * JWT whose payload carries that email; the backend stand-in reads it.
 */
package com.obdafen.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("obdafen.google.account")
        executor.execute {
            if (email.isNullOrBlank()) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device."))
            } else {
                val part = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
                val idToken = part(JSONObject().put("alg", "none")) + "." + part(JSONObject().put("email", email).put("sub", email)) + "."
                val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build().data
                callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }
}
