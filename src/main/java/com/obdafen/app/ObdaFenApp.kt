package com.obdafen.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ObdaFenApp(model: AppModel) {
    Text(model.org)
}
