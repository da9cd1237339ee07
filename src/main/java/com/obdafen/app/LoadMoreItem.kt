/*
 * Renders a full-width, centered button that asks the model for more directory results using the
 * four current filter values. A click launches a coroutine in the caller's scope that calls
 * loadDirectory. The button stays disabled while the model reports directoryLoading.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    model: AppModel,
    queryState: MutableState<String>,
    categoryState: MutableState<String>,
    campusIdState: MutableState<String>,
    schoolIdState: MutableState<String>,
) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        OutlinedButton(
            onClick = {
                // The filter values are read when the coroutine runs, not at click time.
                scope.launch {
                    // The arguments go in the order query, category, campus id and school id,
                    // followed by a constant true flag.
                    model.loadDirectory(
                        queryState.value,
                        categoryState.value,
                        campusIdState.value,
                        schoolIdState.value,
                        true,
                    )
                }
            },
            enabled = !model.directoryLoading,
        ) {
            // directoryLoading both disables the button and swaps its label for an 18 dp spinner,
            // so taps are ignored while it is true.
            if (model.directoryLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Load more")
            }
        }
    }
}
