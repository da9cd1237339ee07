package com.obdafen.app

/**
 * A submitted account-deletion request; deadline is the date by which it is answered.
 */
data class AccountErasureRequest(val id: String, val status: String, val deadline: String)
