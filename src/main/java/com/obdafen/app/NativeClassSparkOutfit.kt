/*
 * Holds one nullable string per outfit slot, from chest to hands.
 */
package com.obdafen.app

data class NativeClassSparkOutfit(
    val chest: String?,
    val legs: String?,
    val feet: String?,
    val hair: String?,
    val helmet: String?,
    val hands: String?,
)
