/*
 * Asks the model to refresh the workspace, suspending until that call returns.
 */
package com.obdafen.app

internal suspend fun refreshWorkspaceAction(
    model: AppModel
) = model.refresh()
