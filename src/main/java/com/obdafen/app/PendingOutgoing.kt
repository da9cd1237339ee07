/*
 * Pairs a string id with string content; equality compares both fields.
 */
package com.obdafen.app

data class PendingOutgoing(val id: String, val content: String)
