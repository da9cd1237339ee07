/*
 * Plain unit tests of the app's pure rule functions, with no app or backend: appearance names,
 * merging message lists, the class picker pool and the deletion email check.
 */
package com.obdafen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * content defaults to the id unless given, so only an explicit content shows which copy of a
     * message was kept.
     */
    private fun message(id: String, at: String, content: String = id) =
        ChatMessage(id, "c1", "u1", ChatSender("u1", "Ann", ""), content, "text", false, emptyList(), at)

    private fun student(id: String, attendance: String = "present") =
        NativeClassSparkStudent(id, id, 0, attendance, NativeClassSparkAvatar("valley", null, null))

    @Test fun appearanceKeepsOnlyWhiteAndBlack() {
        assertEquals("black", normalizeAppearance("black"))
        assertEquals("white", normalizeAppearance("white"))
        // Only lowercase "black" is kept; another case or null gives white.
        assertEquals("white", normalizeAppearance("Black"))
        assertEquals("white", normalizeAppearance(null))
    }

    @Test fun mergedMessagesAreUniqueNewestCopyOldestFirst() {
        // "a" is in both lists. The result keeps one "a", the copy from the second list, and
        // orders all messages by time.
        val merged = mergeChatMessages(
            listOf(message("b", "2026-01-02T00:00:00Z"), message("a", "2026-01-01T00:00:00Z", "old")),
            listOf(message("a", "2026-01-01T00:00:00Z", "edited"), message("c", "2026-01-03T00:00:00Z")),
        )
        assertEquals(listOf("a", "b", "c"), merged.map { it.id })
        assertEquals("edited", merged.first().content)
    }

    @Test fun pickerPoolSkipsAbsentAndLastPickedWhileOthersRemain() {
        val students = listOf(student("a"), student("b", "absent"), student("c"))
        // The local edit counts before the board's status.
        assertEquals(listOf("a", "b"), nativeClassSparkPickerPool(students, mapOf("b" to "late", "c" to "absent"), null).map { it.id })
        // b is absent and a was picked last, which leaves only c.
        assertEquals(listOf("c"), nativeClassSparkPickerPool(students, emptyMap(), "a").map { it.id })
        // With c absent as well, a is the only one left, so it returns even though it was picked
        // last.
        assertEquals(listOf("a"), nativeClassSparkPickerPool(students, mapOf("c" to "absent"), "a").map { it.id })
        assertTrue(nativeClassSparkPickerPool(students, mapOf("a" to "absent", "c" to "absent"), null).isEmpty())
    }

    @Test fun deletionEmailMustBeTheAccounts() {
        // Surrounding spaces and letter case are ignored. An empty entry never matches, even
        // against an empty account email.
        assertTrue(accountDeletionEmailMatches(" Ann@School.org ", "ann@school.org"))
        assertFalse(accountDeletionEmailMatches("ann@school.or", "ann@school.org"))
        assertFalse(accountDeletionEmailMatches("", ""))
    }
}
