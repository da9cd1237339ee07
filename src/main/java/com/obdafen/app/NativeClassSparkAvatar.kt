/*
 * An avatar's kind string, with an optional image URL and optional outfit.
 */
package com.obdafen.app

data class NativeClassSparkAvatar(
    val kind: String,
    val url: String?,
    val outfit: NativeClassSparkOutfit?,
)
