package com.obdafen.app

import androidx.compose.runtime.MutableState

// Signs out once a deletion request was submitted, then clears the submitted request.
internal suspend fun signOutAfterDeletion(
    model: AppModel,
    signingOutAfterDeletion: MutableState<Boolean>,
    submittedRequest: MutableState<AccountErasureRequest?>,
) {
    model.signOut()
    // These run only if signOut returns normally; if it throws, both states stay set.
    signingOutAfterDeletion.value = false
    submittedRequest.value = null
}
