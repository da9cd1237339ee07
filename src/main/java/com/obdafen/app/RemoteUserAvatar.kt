/*
 * Draws a 48 dp circular avatar that shows the user's initials and swaps in the bitmap from
 * loadAvatarBitmap once it is set. Alongside it sits a helper that opens a profile only after the
 * profile has loaded.
 */
package com.obdafen.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** The user's initials in a circle until the avatar image loads. */
@Composable
internal fun RemoteUserAvatar(user: MobileUser) {
    // Keyed on the URL, so a new URL drops the old bitmap and the initials show until the new one
    // arrives.
    var image by remember(user.avatarUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(user.avatarUrl) {
        // With no URL nothing loads and the initials stay.
        if (user.avatarUrl != null) image = loadAvatarBitmap(user)
    }
    Box(Modifier.size(48.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        val loaded = image
        if (loaded != null) {
            Image(loaded, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Empty names add nothing: first name "sam" with an empty last name gives "S".
            Text(listOf(user.firstName, user.lastName).mapNotNull { it.firstOrNull()?.uppercase() }.joinToString(""), color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** Loads the profile and hands it on; nothing happens when it fails to load. */
internal suspend fun openProfile(userId: String, onProfile: (MobileUser) -> Unit, model: AppModel) {
    model.loadUserProfile(userId)?.let(onProfile)
}
