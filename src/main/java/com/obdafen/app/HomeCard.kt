/*
 * Holds one home card with a nullable numeric value and an availability flag.
 */
package com.obdafen.app

data class HomeCard(
    val id: String,
    val title: String,
    val value: Int?,
    val available: Boolean,
)
