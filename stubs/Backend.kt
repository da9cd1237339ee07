/*
 * Stand-in for the app's backend functions, which can't be had here: one HTTP server answering
 * POST /functions/v1/<function> from an in-memory store loaded from a JSON data file
 * (stubs/sample-data.json) and changed by the requests it serves. Tests and the start run use it;
 * the app never does.
 */
package com.obdafen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/** RFC 6238 code: HMAC-SHA1 over 30-second steps, 6 digits, for a base32 secret. */
fun totpCode(base32Secret: String, at: Instant): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32Decode(base32Secret), "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(at.epochSecond, 30L)).array())
    val o = h[h.size - 1].toInt() and 0xf
    val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(bin % 1_000_000)
}

private fun base32Decode(text: String): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    var (buffer, bits) = 0 to 0
    for (c in text.uppercase().filter { it !in "= -" }) {
        buffer = (buffer shl 5) or BASE32.indexOf(c).also { require(it >= 0) { "Not a base32 secret." } }
        bits += 5
        if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
    }
    return out.toByteArray()
}

private fun base32Encode(bytes: ByteArray): String {
    val sb = StringBuilder()
    var (buffer, bits) = 0 to 0
    for (b in bytes) {
        buffer = (buffer shl 8) or (b.toInt() and 0xff); bits += 8
        while (bits >= 5) { bits -= 5; sb.append(BASE32[(buffer shr bits) and 31]) }
    }
    if (bits > 0) sb.append(BASE32[(buffer shl (5 - bits)) and 31])
    return sb.toString()
}

private class ApiError(val status: Int, message: String) : Exception(message)

private fun wrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
    else -> v
}

/** A JSONObject whose null values stay as JSON null (org.json's put(k, null) would drop the key). */
private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, wrap(v)) } }
private fun JSONObject.s(key: String): String? = if (isNull(key)) null else optString(key)
private fun JSONArray?.objs(): MutableList<JSONObject> = this?.let { a -> MutableList(a.length()) { a.getJSONObject(it) } } ?: mutableListOf()
private fun JSONArray?.strs(): List<String> = this?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
private fun JSONArray?.ints(): List<Int> = this?.let { a -> List(a.length()) { a.getInt(it) } } ?: emptyList()

private val STAFF_ROLES = listOf("admin", "principal", "teacher", "staff")
private val ATTENDANCE = setOf("present", "absent", "late", "excused")
private val TASK_STATUSES = setOf("not_started", "in_progress", "delayed", "done")
private val PRIORITIES = setOf("low", "normal", "high")
private val STAMP = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)
private const val ENDED = "Your session has ended. Sign in again."

class Backend(data: JSONObject, private val now: () -> Instant = Instant::now) {
    private val store = JSONObject(data.toString())
    private fun table(name: String) = store.optJSONArray(name).objs()
    private val orgs = table("organizations")
    private val campuses = table("campuses")
    private val schools = table("schools")
    private val users = table("users")
    private val schedule = table("schedule")
    private val classes = table("classes")
    private val students = table("students")
    private val categories = table("categories")
    private val slots = table("slots")
    private val tasks = table("tasks")
    private val conversations = table("conversations")
    private val messages = table("messages")

    private class Session(val userId: String, var role: String, val created: Instant)
    private class Challenge(val userId: String, val enrollmentSecret: String?)
    private class Occurrence(val id: String, val slot: JSONObject, val date: String, val lessonId: String?, val lessonTitle: String?) {
        var status = "open"; var revision = 0; var savedSeq = 0
        val records = HashMap<String, JSONObject>()
    }

    private val sessions = HashMap<String, Session>()
    private val challenges = HashMap<String, Challenge>()
    private val occurrences = mutableListOf<Occurrence>()
    private val awards = HashMap<String, Int>()
    private val saves = HashMap<String, JSONObject>()
    private val erasures = HashMap<String, JSONObject>()
    private val sentMessages = HashMap<String, JSONObject>()
    private val random = SecureRandom()
    private var seq = 0
    private var server: HttpServer? = null

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        s.createContext("/functions/v1/") { handle(it) }
        s.start()
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            if (ex.requestMethod != "POST") throw ApiError(405, "Only POST is supported.")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = if (text.isBlank()) JSONObject() else JSONObject(text)
            200 to dispatch(ex.requestURI.path.removePrefix("/functions/v1/"), request, ex.requestHeaders.getFirst("x-session-token"))
        } catch (e: ApiError) {
            e.status to obj("error" to e.message)
        } catch (e: JSONException) {
            400 to obj("error" to "The request could not be read: ${e.message}")
        } catch (e: Exception) {
            500 to obj("error" to "The server failed: $e")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val open: Map<String, (JSONObject, String?) -> JSONObject> = mapOf(
        "two-factor-auth/login" to { r, _ -> login(r) },
        "two-factor-auth/verify-login" to { r, _ -> verifyLogin(r) },
        "mobile-auth/google-login" to { r, _ -> googleLogin(r) },
        "mobile-auth/logout" to { _, t -> session(t); sessions.remove(t); obj("ok" to true) },
    )

    private val signedIn: Map<String, (Session, JSONObject) -> JSONObject> = mapOf(
        "mobile-auth/switch_role" to ::switchRole,
        "mobile-home/summary" to { s, _ -> summary(s) },
        "mobile-teacher-schedule/list_week" to { s, _ -> obj("items" to schedule.filter { it.s("userId") == s.userId }.sortedWith(compareBy({ it.optInt("day") }, { it.optString("start") })).map(::scheduleItem)) },
        "mobile-account/request_erasure" to ::requestErasure,
        "mobile-classspark/list_classes" to { s, _ -> obj("classes" to classes.filter { s.userId in it.optJSONArray("teacherIds").strs() }.map(::classJson)) },
        "mobile-classspark/load_board" to ::loadBoard,
        "mobile-classspark/award_behavior" to ::award,
        "attendance-rpc/list_startable_slots" to ::listSlots,
        "attendance-rpc/open_scheduled_slot" to ::openSlot,
        "attendance-rpc/load_register" to ::loadRegister,
        "attendance-rpc/save_register" to ::saveRegister,
        "mobile-tasks/list" to ::listTasks,
        "mobile-tasks/update_assignment" to ::updateAssignment,
        "mobile-tasks/update_task" to ::updateTask,
        "mobile-tasks/set_assignees" to ::setAssignees,
        "mobile-tasks/list_assignable" to ::listAssignable,
        "mobile-users/list" to ::listUsers,
        "mobile-users/profile" to { s, r -> obj("profile" to userJson(orgUser(s, r.getString("userId")))) },
        "mobile-messages/list_conversations" to ::listConversations,
        "mobile-messages/get_or_create_direct" to ::direct,
        "mobile-messages/list_messages" to ::listMessages,
        "mobile-messages/mark_read" to ::markRead,
        "mobile-messages/send_message" to ::sendMessage,
    )

    @Synchronized
    private fun dispatch(function: String, r: JSONObject, token: String?): JSONObject {
        val key = "$function/${r.optString("action")}"
        open[key]?.let { return it(r, token) }
        signedIn[key]?.let { return it(session(token), r) }
        if ((open.keys + signedIn.keys).none { it.startsWith("$function/") }) throw ApiError(404, "Unknown function: $function")
        throw ApiError(400, "Unknown action for $function: ${r.optString("action")}")
    }

    // Shared helpers

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newId(prefix: String) = "$prefix${++seq}"
    private fun today(): LocalDate = LocalDate.ofInstant(now(), ZoneId.systemDefault())
    private fun session(token: String?) = token?.let { sessions[it] } ?: throw ApiError(401, ENDED)
    private fun user(id: String?) = users.firstOrNull { it.s("id") == id }
    private fun me(s: Session) = user(s.userId) ?: throw ApiError(401, ENDED)
    private fun fullName(u: JSONObject) = listOf(u.optString("firstName"), u.optString("lastName")).filter { it.isNotBlank() }.joinToString(" ")
    private fun roles(u: JSONObject) = u.optJSONArray("roles").strs()
    private fun isStaff(u: JSONObject) = roles(u).any { it in STAFF_ROLES }
    private fun orgUser(s: Session, id: String?) = user(id)?.takeIf { it.s("organizationId") == me(s).s("organizationId") } ?: throw ApiError(404, "No such user.")
    private fun classStudents(classId: String) = students.filter { classId in it.optJSONArray("classIds").strs() }
    private fun weekday(d: LocalDate) = d.dayOfWeek.value % 7
    private fun date(r: JSONObject, key: String): LocalDate =
        runCatching { LocalDate.parse(r.getString(key)) }.getOrElse { throw ApiError(400, "$key must be a date like 2026-12-01.") }

    private fun <T> page(items: List<T>, r: JSONObject): Pair<List<T>, Boolean> {
        val limit = r.optInt("limit", 50).coerceIn(1, 500)
        val offset = r.optInt("offset", 0).coerceAtLeast(0)
        return items.drop(offset).take(limit) to (offset + limit < items.size)
    }

    // Sign-in

    private fun authenticated(u: JSONObject): JSONObject {
        val t = token()
        sessions[t] = Session(u.getString("id"), roles(u).firstOrNull() ?: "", now())
        return obj("status" to "authenticated", "session" to obj("session_token" to t))
    }

    private fun challenge(u: JSONObject, secret: String?): JSONObject {
        val c = token()
        challenges[c] = Challenge(u.getString("id"), secret)
        val json = obj("challengeToken" to c)
        if (secret != null) json.put("enrollmentSetup", obj("manualEntryKey" to secret))
        return obj("status" to "mfa_required", "challenge" to json)
    }

    private fun byEmail(email: String) = users.firstOrNull { it.optString("email").equals(email.trim(), ignoreCase = true) }

    private fun login(r: JSONObject): JSONObject {
        val u = byEmail(r.optString("identifier"))?.takeIf { it.optString("password") == r.optString("password") }
            ?: throw ApiError(401, "Invalid email or password.")
        return when (u.optString("twoFactor")) {
            "on" -> challenge(u, null)
            "setup" -> challenge(u, base32Encode(ByteArray(20).also(random::nextBytes)))
            else -> authenticated(u)
        }
    }

    private fun verifyLogin(r: JSONObject): JSONObject {
        val c = challenges[r.optString("challengeToken")] ?: throw ApiError(401, "This sign-in attempt has expired. Sign in again.")
        if (r.optString("method", "totp") != "totp") throw ApiError(400, "Only authenticator app codes are supported.")
        val u = user(c.userId) ?: throw ApiError(401, "This sign-in attempt has expired. Sign in again.")
        val secret = c.enrollmentSecret ?: u.s("totpSecret") ?: throw ApiError(400, "Two-factor authentication is not set up for this account.")
        val code = r.optString("code").filter { !it.isWhitespace() }
        val t = now()
        if ((-1L..1L).none { totpCode(secret, t.plusSeconds(30 * it)) == code }) throw ApiError(401, "The verification code is incorrect.")
        challenges.remove(r.optString("challengeToken"))
        if (c.enrollmentSecret != null) u.put("totpSecret", secret).put("twoFactor", "on")
        return authenticated(u)
    }

    private fun googleLogin(r: JSONObject): JSONObject {
        val email = runCatching {
            // Reads the email from the token's second, base64url-encoded payload segment and never
            // checks the signature, issuer, audience or expiry, so any well-formed token naming a
            // stored address signs in; a Google ID token is meant to be accepted only after those
            // four are verified.
            JSONObject(String(Base64.getUrlDecoder().decode(r.getString("idToken").split(".")[1]), Charsets.UTF_8)).getString("email")
        }.getOrNull() ?: throw ApiError(400, "The Google sign-in token could not be read.")
        val u = byEmail(email) ?: return obj("status" to "rejected", "message" to "No account uses this Google address.")
        return if (u.optString("twoFactor") == "on") challenge(u, null) else authenticated(u)
    }

    private fun switchRole(s: Session, r: JSONObject): JSONObject {
        val role = r.optString("role")
        if (role !in roles(me(s))) throw ApiError(403, "That role is not one of yours.")
        s.role = role
        return obj("ok" to true, "role" to role)
    }

    // Home, schedule, account

    private fun unread(userId: String, conversationId: String? = null) = messages.count { m ->
        (conversationId?.let { m.s("conversationId") == it } ?: (conversation(m.s("conversationId"))?.let { userId in members(it) } == true)) &&
            m.s("senderId") != userId && userId !in m.optJSONArray("readByUserIds").strs()
    }

    private fun summary(s: Session): JSONObject {
        val u = me(s)
        val org = orgs.firstOrNull { it.s("id") == u.s("organizationId") }
        fun card(id: String, title: String, value: Int, available: Boolean) =
            obj("id" to id, "title" to title, "value" to (if (available) value else null), "availability" to if (available) "available" else "unavailable")
        val teaching = s.role == "teacher"
        val cards = listOf(
            card("unread", "Unread messages", unread(s.userId), true),
            card("tasks", "Open tasks", tasks.sumOf { t -> t.optJSONArray("assignments").objs().count { it.s("userId") == s.userId && it.s("status") != "done" } }, s.role in STAFF_ROLES),
            card("lessons", "Lessons today", schedule.count { it.s("userId") == s.userId && it.optInt("day") == weekday(today()) }, teaching),
            card("classes", "Classes", classes.count { s.userId in it.optJSONArray("teacherIds").strs() }, teaching),
        )
        return obj(
            "identity" to obj("organizationName" to org?.s("name"), "organizationLogoUrl" to org?.s("logoUrl"), "email" to u.s("email")),
            "role" to s.role, "availableRoles" to roles(u), "cards" to cards, "available" to true,
        )
    }

    private fun scheduleItem(i: JSONObject) = obj(
        "id" to i.s("id"), "day" to i.optInt("day"), "start" to i.s("start"), "end" to i.s("end"),
        "title" to i.s("title"), "curriculum" to i.s("curriculum"), "school" to i.s("school"),
    )

    private fun requestErasure(s: Session, r: JSONObject): JSONObject {
        val u = me(s)
        if (!r.optString("confirmEmail").trim().equals(u.optString("email"), ignoreCase = true)) throw ApiError(400, "The confirmation email does not match this account.")
        if (Duration.between(s.created, now()) > Duration.ofMinutes(10)) {
            val password = r.s("currentPassword")?.takeIf { it.isNotEmpty() } ?: throw ApiError(403, "Enter your current password to confirm this request.")
            if (password != u.optString("password")) throw ApiError(403, "The current password is incorrect.")
        }
        val request = erasures.getOrPut(s.userId) { obj("id" to newId("erasure-"), "status" to "pending", "deadline" to today().plusDays(30).toString()) }
        return obj("request" to request)
    }

    // ClassSpark

    private fun classJson(c: JSONObject) = obj(
        "id" to c.s("id"), "name" to c.s("name"), "code" to c.s("code"), "gradeLevel" to c.s("gradeLevel"),
        "section" to c.s("section"), "studentCount" to classStudents(c.getString("id")).size,
    )

    private fun taughtClass(s: Session, classId: String?): JSONObject {
        val c = classes.firstOrNull { it.s("id") == classId } ?: throw ApiError(404, "No such class.")
        return c.also { if (s.userId !in it.optJSONArray("teacherIds").strs()) throw ApiError(403, "You do not teach this class.") }
    }

    private fun enrollmentId(classId: String, studentId: String) = "e-$classId-$studentId"

    private fun loadBoard(s: Session, r: JSONObject): JSONObject {
        val classId = taughtClass(s, r.getString("classId")).getString("id")
        val date = today().toString()
        val register = occurrences.filter { it.slot.s("classId") == classId && it.date == date && it.revision > 0 }.maxByOrNull { it.savedSeq }
        val board = classStudents(classId).map { st ->
            val saved = register?.records?.get(enrollmentId(classId, st.getString("id")))?.s("status")
            obj("id" to st.s("id"), "name" to st.s("name"), "points" to st.optInt("points"), "attendance" to (saved ?: "present"),
                "avatar" to obj("kind" to "valley", "url" to null))
        }
        val cats = categories.filter { it.s("classId") == classId }
            .map { obj("id" to it.s("id"), "title" to it.s("title"), "type" to it.s("type"), "points" to it.optInt("points")) }
        return obj("students" to board, "categories" to cats, "attendanceDate" to date)
    }

    private fun award(s: Session, r: JSONObject): JSONObject {
        val classId = taughtClass(s, r.getString("classId")).getString("id")
        val requestId = "${s.userId}/${r.getString("requestId")}"
        awards[requestId]?.let { return obj("award" to obj("totalPoints" to it)) }
        val student = classStudents(classId).firstOrNull { it.s("id") == r.s("studentId") } ?: throw ApiError(404, "No such student in this class.")
        val category = categories.firstOrNull { it.s("id") == r.s("categoryId") && it.s("classId") == classId } ?: throw ApiError(404, "No such category for this class.")
        val total = student.optInt("points") + category.optInt("points")
        student.put("points", total)
        awards[requestId] = total
        return obj("award" to obj("totalPoints" to total))
    }

    // Attendance

    private fun className(classId: String?) = classes.firstOrNull { it.s("id") == classId }?.s("name") ?: ""

    private fun occurrenceJson(o: Occurrence) = obj(
        "id" to o.id, "classId" to o.slot.s("classId"), "className" to className(o.slot.s("classId")), "lessonTitle" to o.lessonTitle,
        "localDate" to o.date, "status" to o.status, "revision" to o.revision,
    )

    private fun listSlots(s: Session, r: JSONObject): JSONObject {
        val date = date(r, "scheduledDate")
        val rows = slots.filter { it.s("teacherId") == s.userId && weekday(date) in it.optJSONArray("days").ints() }.sortedBy { it.optString("startTime") }.map { slot ->
            val o = occurrences.firstOrNull { it.slot === slot && it.date == date.toString() }
            val canStart = classStudents(slot.getString("classId")).isNotEmpty()
            obj(
                "slotId" to slot.s("id"), "scheduledDate" to date.toString(), "classId" to slot.s("classId"), "className" to className(slot.s("classId")),
                "startTime" to slot.s("startTime"), "endTime" to slot.s("endTime"), "occurrenceId" to o?.id,
                "occurrenceLessonId" to o?.lessonId, "occurrenceLessonTitle" to o?.lessonTitle,
                "suggestedLessonId" to slot.s("lessonId"), "suggestedLessonTitle" to slot.s("lessonTitle"),
                "canStart" to canStart, "blockedReason" to if (canStart) null else "No students are enrolled in this class.",
            )
        }
        return obj("slots" to rows)
    }

    private fun openSlot(s: Session, r: JSONObject): JSONObject {
        val slot = slots.firstOrNull { it.s("id") == r.s("slotId") } ?: throw ApiError(404, "No such slot.")
        if (slot.s("teacherId") != s.userId) throw ApiError(403, "This slot is not yours.")
        val date = date(r, "scheduledDate")
        if (weekday(date) !in slot.optJSONArray("days").ints()) throw ApiError(400, "This class is not scheduled on that date.")
        if (classStudents(slot.getString("classId")).isEmpty()) throw ApiError(400, "No students are enrolled in this class.")
        val o = occurrences.firstOrNull { it.slot === slot && it.date == date.toString() } ?: run {
            val lessonId = r.s("lessonId") ?: slot.s("lessonId")
            Occurrence(newId("occ-"), slot, date.toString(), lessonId, slot.s("lessonTitle").takeIf { lessonId == slot.s("lessonId") }).also { occurrences += it }
        }
        return obj("occurrence" to occurrenceJson(o))
    }

    private fun myOccurrence(s: Session, id: String?): Occurrence {
        val o = occurrences.firstOrNull { it.id == id } ?: throw ApiError(404, "No such register.")
        return o.also { if (it.slot.s("teacherId") != s.userId) throw ApiError(403, "This register is not yours.") }
    }

    private fun loadRegister(s: Session, r: JSONObject): JSONObject {
        val o = myOccurrence(s, r.getString("occurrenceId"))
        val classId = o.slot.getString("classId")
        val roster = classStudents(classId).map { st ->
            val e = enrollmentId(classId, st.getString("id"))
            val rec = o.records[e]
            obj("enrollmentId" to e, "studentId" to st.s("id"), "studentName" to st.s("name"), "status" to rec?.s("status"),
                "note" to rec?.s("note"), "arrivalTime" to rec?.s("arrivalTime"), "excuseType" to rec?.s("excuseType"))
        }
        return obj("occurrence" to occurrenceJson(o), "roster" to roster)
    }

    private fun saveRegister(s: Session, r: JSONObject): JSONObject {
        val requestId = "${s.userId}/${r.getString("requestId")}"
        saves[requestId]?.let { return it }
        val o = myOccurrence(s, r.getString("occurrenceId"))
        if (r.optInt("expectedRevision", -1) != o.revision) throw ApiError(409, "This register was changed elsewhere. Reload it and try again.")
        if (o.revision > 0 && r.s("correctionReason").isNullOrBlank()) throw ApiError(400, "A correction needs a reason.")
        val classId = o.slot.getString("classId")
        val enrollments = classStudents(classId).map { enrollmentId(classId, it.getString("id")) }.toSet()
        val records = r.optJSONArray("records").objs()
        records.forEach {
            if (it.s("enrollmentId") !in enrollments) throw ApiError(400, "Unknown enrollment: ${it.s("enrollmentId")}")
            if (it.s("status") !in ATTENDANCE) throw ApiError(400, "Unknown attendance status: ${it.s("status")}")
        }
        records.forEach {
            val status = it.getString("status")
            o.records[it.getString("enrollmentId")] = obj("status" to status, "note" to it.s("note"),
                "arrivalTime" to it.s("arrivalTime").takeIf { status == "late" }, "excuseType" to it.s("excuseReasonCode"))
        }
        o.status = "submitted"; o.revision += 1; o.savedSeq = ++seq
        return obj("occurrence" to occurrenceJson(o)).also { saves[requestId] = it }
    }

    // Tasks

    private fun taskJson(t: JSONObject): JSONObject {
        val a = t.optJSONArray("assignments").objs()
        val status = when {
            a.isNotEmpty() && a.all { it.s("status") == "done" } -> "done"
            a.any { it.s("status") != "not_started" } -> "in_progress"
            else -> "open"
        }
        return obj(
            "id" to t.s("id"), "title" to t.s("title"), "description" to t.s("description"), "deadline" to t.s("deadline"),
            "priority" to t.s("priority"), "status" to status, "createdBy" to t.s("createdBy"),
            "assignments" to a.map { obj("userId" to it.s("userId"), "status" to it.s("status"), "notes" to it.s("notes"), "delayReason" to it.s("delayReason")) },
        )
    }

    private fun task(id: String?) = tasks.firstOrNull { it.s("id") == id } ?: throw ApiError(404, "No such task.")

    private fun createdTask(s: Session, r: JSONObject) =
        task(r.s("taskId")).also { if (it.s("createdBy") != s.userId) throw ApiError(403, "Only the task's creator can change it.") }

    private fun listTasks(s: Session, r: JSONObject): JSONObject {
        val mine = when (r.optString("view", "assigned")) {
            "assigned" -> tasks.filter { t -> t.optJSONArray("assignments").objs().any { it.s("userId") == s.userId } }
            "created" -> tasks.filter { it.s("createdBy") == s.userId }
            else -> throw ApiError(400, "view must be assigned or created.")
        }
        return obj("currentUserId" to s.userId, "tasks" to mine.sortedBy { it.optString("deadline") }.map(::taskJson))
    }

    private fun updateAssignment(s: Session, r: JSONObject): JSONObject {
        val t = task(r.s("taskId"))
        val a = t.optJSONArray("assignments").objs().firstOrNull { it.s("userId") == s.userId } ?: throw ApiError(403, "You are not assigned to this task.")
        r.s("status")?.let { if (it !in TASK_STATUSES) throw ApiError(400, "Unknown task status: $it") }
        listOf("status", "notes", "delayReason").forEach { k -> r.s(k)?.let { a.put(k, it) } }
        return obj("task" to taskJson(t))
    }

    private fun updateTask(s: Session, r: JSONObject): JSONObject {
        val t = createdTask(s, r)
        r.s("title")?.let { if (it.isBlank()) throw ApiError(400, "A task needs a title.") }
        r.s("priority")?.let { if (it !in PRIORITIES) throw ApiError(400, "Priority must be low, normal or high.") }
        if (r.s("deadline") != null) date(r, "deadline")
        listOf("title", "description", "deadline", "priority").forEach { k -> r.s(k)?.let { t.put(k, it) } }
        return obj("task" to taskJson(t))
    }

    private fun setAssignees(s: Session, r: JSONObject): JSONObject {
        val t = createdTask(s, r)
        val ids = (r.optJSONArray("userIds") ?: throw ApiError(400, "userIds is required.")).strs().distinct()
        ids.forEach { id ->
            val u = user(id)
            if (u == null || u.s("organizationId") != t.s("organizationId") || !isStaff(u)) throw ApiError(400, "$id is not a staff member of this organization.")
        }
        val old = t.optJSONArray("assignments").objs().associateBy { it.s("userId") }
        t.put("assignments", wrap(ids.map { old[it] ?: obj("userId" to it, "status" to "not_started") }))
        return obj("task" to taskJson(t))
    }

    private fun listAssignable(s: Session, r: JSONObject): JSONObject {
        r.s("taskId")?.let { task(it) }
        val org = me(s).s("organizationId")
        val people = users.filter { it.s("organizationId") == org && isStaff(it) }.sortedWith(compareBy({ it.optString("lastName") }, { it.optString("firstName") }))
        return obj("users" to people.map { u ->
            obj("id" to u.s("id"), "first_name" to u.s("firstName"), "last_name" to u.s("lastName"), "email" to u.s("email"), "role" to roles(u).first { it in STAFF_ROLES })
        })
    }

    // Users

    private fun userJson(u: JSONObject) = obj(
        "id" to u.s("id"), "firstName" to u.s("firstName"), "lastName" to u.s("lastName"), "displayName" to fullName(u),
        "email" to u.s("email"), "role" to roles(u).firstOrNull(), "roles" to roles(u), "category" to u.s("category"),
        "avatarUrl" to u.s("avatarUrl"), "campusName" to campuses.firstOrNull { it.s("id") == u.s("campusId") }?.s("name"),
        "schoolName" to schools.firstOrNull { it.s("id") == u.s("schoolId") }?.s("name"), "teamName" to u.s("teamName"),
    )

    private fun listUsers(s: Session, r: JSONObject): JSONObject {
        val org = me(s).s("organizationId")
        val q = r.optString("query").trim()
        val category = r.s("category")?.takeIf { it.isNotBlank() && it != "all" }
        val campusId = r.s("campusId")?.takeIf { it.isNotBlank() }
        val schoolId = r.s("schoolId")?.takeIf { it.isNotBlank() }
        val matches = users.filter { u ->
            u.s("organizationId") == org && u.s("id") != s.userId &&
                (q.isEmpty() || listOf(u.optString("firstName"), u.optString("lastName"), fullName(u), u.optString("email")).any { it.contains(q, ignoreCase = true) }) &&
                (category == null || u.s("category") == category) && (campusId == null || u.s("campusId") == campusId) && (schoolId == null || u.s("schoolId") == schoolId)
        }.sortedWith(compareBy({ it.optString("lastName").lowercase() }, { it.optString("firstName").lowercase() }))
        val (rows, hasMore) = page(matches, r)
        return obj(
            "users" to rows.map(::userJson), "page" to obj("hasMore" to hasMore, "total" to matches.size),
            "filters" to obj(
                "campuses" to campuses.map { obj("id" to it.s("id"), "name" to it.s("name")) },
                "schools" to schools.map { obj("id" to it.s("id"), "name" to it.s("name"), "campusId" to it.s("campusId")) },
            ),
        )
    }

    // Messages

    private fun conversation(id: String?) = conversations.firstOrNull { it.s("id") == id }
    private fun members(c: JSONObject) = c.optJSONArray("memberIds").strs()

    private fun memberOf(s: Session, id: String?): JSONObject {
        val c = conversation(id) ?: throw ApiError(404, "No such conversation.")
        return c.also { if (s.userId !in members(it)) throw ApiError(403, "You are not in this conversation.") }
    }

    /** Oldest first; messages with the same time keep the order they were stored in. */
    private fun messagesOf(conversationId: String) = messages.filter { it.s("conversationId") == conversationId }.sortedBy { Instant.parse(it.getString("createdAt")) }

    private fun messageJson(m: JSONObject): JSONObject {
        val sender = user(m.s("senderId"))
        return obj(
            "id" to m.s("id"), "conversationId" to m.s("conversationId"), "senderId" to m.s("senderId"),
            "sender" to obj("firstName" to sender?.s("firstName"), "lastName" to sender?.s("lastName")),
            "content" to m.s("content"), "messageType" to (m.s("messageType") ?: "text"), "edited" to false,
            "readByUserIds" to m.optJSONArray("readByUserIds").strs(), "createdAt" to m.s("createdAt"),
        )
    }

    private fun listConversations(s: Session, r: JSONObject): JSONObject {
        val rows = conversations.filter { s.userId in members(it) }.map { c ->
            val last = messagesOf(c.getString("id")).lastOrNull()
            val name = if (c.s("type") == "group") c.s("name") ?: "Group" else user(members(c).firstOrNull { it != s.userId })?.let(::fullName) ?: c.s("name") ?: "Conversation"
            val at = last?.getString("createdAt")
            Pair(at?.let(Instant::parse), obj("id" to c.s("id"), "name" to name, "type" to (c.s("type") ?: "direct"), "lastMessage" to last?.s("content"),
                "lastMessageAt" to at, "unreadCount" to unread(s.userId, c.getString("id"))))
        }.sortedWith(compareByDescending(nullsFirst<Instant>()) { it.first }).map { it.second }
        val (pageRows, hasMore) = page(rows, r)
        return obj("currentUserId" to s.userId, "conversations" to pageRows, "page" to obj("hasMore" to hasMore))
    }

    private fun direct(s: Session, r: JSONObject): JSONObject {
        val target = orgUser(s, r.s("targetUserId"))
        if (target.s("id") == s.userId) throw ApiError(400, "You cannot start a conversation with yourself.")
        val pair = setOf(s.userId, target.getString("id"))
        val c = conversations.firstOrNull { it.s("type") == "direct" && members(it).toSet() == pair }
            ?: obj("id" to newId("dm-"), "type" to "direct", "memberIds" to pair.toList()).also { conversations += it }
        return obj("conversationId" to c.s("id"))
    }

    private fun listMessages(s: Session, r: JSONObject): JSONObject {
        val c = memberOf(s, r.getString("conversationId"))
        val (rows, hasMore) = page(messagesOf(c.getString("id")).asReversed(), r)
        return obj("currentUserId" to s.userId, "messages" to rows.asReversed().map(::messageJson), "page" to obj("hasMore" to hasMore))
    }

    private fun markRead(s: Session, r: JSONObject): JSONObject {
        val c = memberOf(s, r.getString("conversationId"))
        val all = messagesOf(c.getString("id"))
        val through = all.firstOrNull { it.s("id") == r.s("throughMessageId") } ?: throw ApiError(404, "No such message in this conversation.")
        val until = Instant.parse(through.getString("createdAt"))
        all.filter { !Instant.parse(it.getString("createdAt")).isAfter(until) }.forEach { m ->
            val readers = m.optJSONArray("readByUserIds") ?: JSONArray().also { m.put("readByUserIds", it) }
            if (s.userId !in readers.strs()) readers.put(s.userId)
        }
        return obj("ok" to true)
    }

    private fun sendMessage(s: Session, r: JSONObject): JSONObject {
        val c = memberOf(s, r.getString("conversationId"))
        val key = r.s("clientMessageId")?.let { "${s.userId}/$it" }
        key?.let { sentMessages[it] }?.let { return obj("currentUserId" to s.userId, "message" to messageJson(it)) }
        val content = r.optString("content")
        if (content.isBlank()) throw ApiError(400, "A message cannot be empty.")
        val m = obj("id" to newId("msg-"), "conversationId" to c.s("id"), "senderId" to s.userId, "content" to content,
            "messageType" to (r.s("messageType") ?: "text"), "createdAt" to STAMP.format(now()), "readByUserIds" to listOf(s.userId))
        messages += m
        key?.let { sentMessages[it] = m }
        return obj("currentUserId" to s.userId, "message" to messageJson(m))
    }
}
