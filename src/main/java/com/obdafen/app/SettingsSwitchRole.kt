package com.obdafen.app

/**
 * Suspends until model.switchRole returns; r is passed on unchanged.
 */
internal suspend fun settingsSwitchRole(model: AppModel, r: String) {
    model.switchRole(r)
}
