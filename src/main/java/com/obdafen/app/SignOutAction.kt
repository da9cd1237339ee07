/*
 * Signs out through the model; the call suspends until the model finishes.
 */
package com.obdafen.app

internal suspend fun signOutAction(model: AppModel) = model.signOut()
