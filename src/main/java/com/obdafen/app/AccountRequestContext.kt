package com.obdafen.app

/**
 * The token and account generation a request started under.
 */
data class AccountRequestContext(val token: String, val generation: Long)
