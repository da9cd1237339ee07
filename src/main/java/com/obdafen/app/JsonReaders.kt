package com.obdafen.app

import org.json.JSONArray
import org.json.JSONObject

// Readers of the backend's JSON answers.

/** Null when the key is missing or JSON null. */
fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else optString(key)

private fun JSONArray?.strings(): List<String> = this?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

private fun JSONArray?.objects(): List<JSONObject> = this?.let { array -> List(array.length()) { array.getJSONObject(it) } } ?: emptyList()

fun JSONObject.toMobileUser(): MobileUser {
    val firstName = optString("firstName")
    val lastName = optString("lastName")
    return MobileUser(
        getString("id"),
        firstName,
        lastName,
        nullableString("displayName") ?: listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" "),
        optString("email"),
        optString("role"),
        optJSONArray("roles").strings(),
        optString("category"),
        nullableString("avatarUrl"),
        nullableString("campusName"),
        nullableString("schoolName"),
        nullableString("teamName"),
    )
}

fun JSONObject.toNativeClassSparkClass() = NativeClassSparkClass(
    getString("id"),
    getString("name"),
    nullableString("code"),
    nullableString("gradeLevel"),
    nullableString("section"),
    optInt("studentCount"),
)

fun JSONObject.toNativeAttendanceSlot() = NativeAttendanceSlot(
    getString("slotId"),
    getString("scheduledDate"),
    getString("classId"),
    getString("className"),
    optString("startTime"),
    optString("endTime"),
    nullableString("occurrenceId"),
    nullableString("occurrenceLessonId"),
    nullableString("occurrenceLessonTitle"),
    nullableString("suggestedLessonId"),
    nullableString("suggestedLessonTitle"),
    optBoolean("canStart"),
    nullableString("blockedReason"),
)

fun JSONObject.toNativeClassSparkStudent(): NativeClassSparkStudent {
    val avatar = optJSONObject("avatar")
    val outfit = avatar?.optJSONObject("outfit")
    return NativeClassSparkStudent(
        getString("id"),
        getString("name"),
        optInt("points"),
        nullableString("attendance") ?: "present",
        NativeClassSparkAvatar(
            avatar?.nullableString("kind") ?: "valley",
            avatar?.nullableString("url"),
            outfit?.let {
                NativeClassSparkOutfit(it.nullableString("chest"), it.nullableString("legs"), it.nullableString("feet"), it.nullableString("hair"), it.nullableString("helmet"), it.nullableString("hands"))
            },
        ),
    )
}

fun JSONObject.toNativeClassSparkCategory() = NativeClassSparkCategory(getString("id"), getString("title"), getString("type"), getInt("points"))

fun JSONObject.toNativeAttendanceOccurrence() = NativeAttendanceOccurrence(
    getString("id"),
    getString("classId"),
    optString("className"),
    nullableString("lessonTitle"),
    getString("localDate"),
    optString("status"),
    optInt("revision"),
)

fun JSONObject.toNativeAttendanceRosterRow() = NativeAttendanceRosterRow(
    getString("enrollmentId"),
    nullableString("studentId"),
    getString("studentName"),
    nullableString("status"),
    nullableString("note"),
    nullableString("arrivalTime"),
    nullableString("excuseType"),
)

/** myStatus, notes and delayReason come from the current user's own assignment. */
fun toStaffTask(json: JSONObject, currentUserId: String?): StaffTask {
    val assignments = json.optJSONArray("assignments").objects()
    val mine = assignments.firstOrNull { it.optString("userId") == currentUserId }
    return StaffTask(
        json.getString("id"),
        json.getString("title"),
        json.nullableString("description"),
        json.optString("deadline"),
        json.optString("priority"),
        json.optString("status"),
        json.optString("createdBy"),
        mine?.nullableString("status"),
        mine?.nullableString("notes"),
        mine?.nullableString("delayReason"),
        assignments.map { it.getString("userId") },
    )
}

fun toWeekScheduleItem(json: JSONObject) = WeekScheduleItem(
    json.getString("id"),
    json.getInt("day"),
    json.optString("start"),
    json.optString("end"),
    json.getString("title"),
    json.nullableString("curriculum"),
    json.nullableString("school"),
)

fun toConversation(json: JSONObject) = Conversation(
    json.getString("id"),
    json.optString("name"),
    json.nullableString("lastMessage") ?: "No messages yet",
    json.optInt("unreadCount"),
    json.nullableString("type") ?: "direct",
    json.nullableString("lastMessageAt"),
)

fun toChatMessage(json: JSONObject): ChatMessage {
    val sender = json.optJSONObject("sender")
    return ChatMessage(
        json.getString("id"),
        json.getString("conversationId"),
        json.getString("senderId"),
        ChatSender(json.getString("senderId"), sender?.optString("firstName").orEmpty(), sender?.optString("lastName").orEmpty()),
        json.optString("content"),
        json.nullableString("messageType") ?: "text",
        json.optBoolean("edited"),
        json.optJSONArray("readByUserIds").strings(),
        json.getString("createdAt"),
    )
}

fun parseAccountErasureRequest(json: JSONObject): AccountErasureRequest {
    val request = json.getJSONObject("request")
    return AccountErasureRequest(request.getString("id"), request.getString("status"), request.getString("deadline"))
}

/** The session token is read as login reads it: session.session_token, else sessionToken. */
fun mobileSocialAuthDecision(json: JSONObject) = MobileSocialAuthDecision(
    json.optString("status"),
    json.optJSONObject("session")?.nullableString("session_token") ?: json.nullableString("sessionToken"),
    json.optJSONObject("challenge")?.nullableString("challengeToken"),
    json.nullableString("message") ?: json.nullableString("error"),
)
