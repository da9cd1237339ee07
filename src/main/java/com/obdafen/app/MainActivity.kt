package com.obdafen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier

/** The app's start: one AppModel, its colours following model.theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model: AppModel by viewModels()
        model.start(this)
        setContent {
            MaterialTheme(colorScheme = if (model.theme == "black") darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    ObdaFenApp(model)
                }
            }
        }
    }
}
