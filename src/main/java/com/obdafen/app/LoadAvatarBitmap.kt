package com.obdafen.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads on the IO dispatcher, so any coroutine may call it. Any failure, such as a bad URL, network
 * error or undecodable data, yields null.
 */
internal suspend fun loadAvatarBitmap(user: MobileUser): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        URL(user.avatarUrl).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    }.getOrNull()
}
