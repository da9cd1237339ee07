package com.obdafen.app

/**
 * Suspends until model.switchRole returns; role is passed on unchanged.
 */
internal suspend fun settingsSwitchRole(model: AppModel, role: String) {
    model.switchRole(role)
}
