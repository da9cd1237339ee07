/*
 * Holds a message sender's id and first and last names.
 */
package com.obdafen.app

data class ChatSender(
    val id: String,
    val firstName: String,
    val lastName: String,
) {
    /**
     * Drops blank name parts before joining, so a sender with only a first name gets no stray
     * space.
     */
    val displayName: String
        get() = listOf(firstName, lastName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
}
