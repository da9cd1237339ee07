/*
 * Wraps a role switch as a plain callback. Each invocation launches a new coroutine in scope that
 * calls settingsSwitchRole, so invoke returns immediately.
 */
package com.obdafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsSwitchRoleAction(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val role: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            settingsSwitchRole(model, role)
        }
    }
}
