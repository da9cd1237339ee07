/*
 * Pairs a status string with optional session token, challenge token and message.
 */
package com.obdafen.app

data class MobileSocialAuthDecision(
    val status: String,
    val sessionToken: String? = null,
    val challengeToken: String? = null,
    val message: String? = null,
)
