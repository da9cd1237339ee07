/*
 * Holds the observable screen state for class behaviour boards and attendance registers, and fills
 * it from server calls made through Api.call. Each load or save method sets loading or saving,
 * clears error, runs the calls, and on failure stores the exception message in error instead of
 * throwing. loadAttendanceBoard must run before saveAttendance, because saving reads the register
 * and revision it stores. award and saveAttendance keep a request id per logical operation in
 * private maps, so a retry after a failure sends the same id, and the id is dropped once the call
 * succeeds.
 */
package com.obdafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONObject

class NativeClassSparkController {
    var classes by mutableStateOf(emptyList<NativeClassSparkClass>()); private set
    var attendanceSlots by mutableStateOf(emptyList<NativeAttendanceSlot>()); private set
    var selectedAttendanceSlot by mutableStateOf<NativeAttendanceSlot?>(null); private set
    var attendanceRegister by mutableStateOf<NativeAttendanceRegister?>(null); private set
    var board by mutableStateOf<NativeClassSparkBoard?>(null); private set
    var loading by mutableStateOf(false); private set
    var saving by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * Keyed by "classId:studentId:categoryId". An entry lives only between the first attempt and
     * the first success of that award.
     */
    private val pendingBehaviorRequestIds = mutableMapOf<String, String>()
    /**
     * Keyed by the occurrence id plus a fingerprint of every roster status. Any change in status
     * therefore starts a new request id.
     */
    private val pendingAttendanceRequestIds = mutableMapOf<String, String>()

    /**
     * A missing "classes" array yields an empty list. On failure the previous classes list is left
     * as it was.
     */
    suspend fun loadClasses(token: String) {
        loading = true; error = null
        try {
            val body = JSONObject().put("action", "list_classes")
            val data = Api.call("mobile-classspark", body, token)
            val array = data.optJSONArray("classes") ?: org.json.JSONArray()
            classes = List(array.length()) { index -> array.getJSONObject(index).toNativeClassSparkClass() }
        } catch (providedError: Exception) {
            error = providedError.message
        } finally {
            loading = false
        }
    }

    suspend fun loadAttendanceSlots(token: String) {
        loading = true; error = null
        try {
            // LocalDate.toString gives ISO yyyy-MM-dd text, which is sent to the server and also
            // matched exactly by the filter below.
            val today = java.time.LocalDate.now().toString()
            val body = JSONObject().put("action", "list_startable_slots").put("scheduledDate", today)
            val data = Api.call("attendance-rpc", body, token)
            val array = data.optJSONArray("slots") ?: org.json.JSONArray()
            attendanceSlots = List(array.length()) { index -> array.getJSONObject(index).toNativeAttendanceSlot() }
                .filter { it.scheduledDate == today }
        } catch (providedError: Exception) {
            error = providedError.message
        } finally {
            loading = false
        }
    }

    suspend fun loadBoard(token: String, classroom: NativeClassSparkClass, showLoader: Boolean = true) {
        // Only loading depends on showLoader. error is cleared on every call, so a silent refresh
        // still wipes an earlier message.
        if (showLoader) loading = true; error = null
        try {
            val body = JSONObject().put("action", "load_board").put("classId", classroom.id)
            val data = Api.call("mobile-classspark", body, token)
            val studentArray = data.optJSONArray("students") ?: org.json.JSONArray()
            val categoryArray = data.optJSONArray("categories") ?: org.json.JSONArray()
            val students = List(studentArray.length()) { index -> studentArray.getJSONObject(index).toNativeClassSparkStudent() }
            val categories = List(categoryArray.length()) { index -> categoryArray.getJSONObject(index).toNativeClassSparkCategory() }
            board = NativeClassSparkBoard(classroom, students, categories, data.optString("attendanceDate"))
        } catch (providedError: Exception) {
            error = providedError.message
        } finally {
            if (showLoader) loading = false
        }
    }

    /**
     * Runs three calls in a fixed order. Opening the slot yields the occurrence, the board
     * supplies students and categories, and load_register needs the occurrence id from the first
     * call.
     */
    suspend fun loadAttendanceBoard(token: String, slot: NativeAttendanceSlot, showLoader: Boolean = true) {
        if (showLoader) loading = true; error = null
        try {
            val openBody = JSONObject().put("action", "open_scheduled_slot").put("slotId", slot.slotId).put("scheduledDate", slot.scheduledDate)
            // Each put returns the JSONObject, so suggestedLessonId is used only when
            // occurrenceLessonId is null. If both are null, lessonId is omitted.
            slot.occurrenceLessonId?.let { openBody.put("lessonId", it) } ?: slot.suggestedLessonId?.let { openBody.put("lessonId", it) }
            val opened = Api.call("attendance-rpc", openBody, token)
            val occurrence = opened.getJSONObject("occurrence").toNativeAttendanceOccurrence()
            val boardBody = JSONObject().put("action", "load_board").put("classId", slot.classId)
            val boardData = Api.call("mobile-classspark", boardBody, token)
            val studentArray = boardData.optJSONArray("students") ?: org.json.JSONArray()
            val categoryArray = boardData.optJSONArray("categories") ?: org.json.JSONArray()
            val baseStudents = List(studentArray.length()) { index -> studentArray.getJSONObject(index).toNativeClassSparkStudent() }
            val studentsById = baseStudents.associateBy { it.id }
            val registerBody = JSONObject().put("action", "load_register").put("occurrenceId", occurrence.id)
            val registerData = Api.call("attendance-rpc", registerBody, token)
            val rosterArray = registerData.optJSONArray("roster") ?: org.json.JSONArray()
            val roster = List(rosterArray.length()) { index -> rosterArray.getJSONObject(index).toNativeAttendanceRosterRow() }
            // The roster, not the board, decides who appears. Rows without a studentId are
            // dropped, a missing status becomes "present", and roster students absent from the
            // board get 0 points and a default avatar.
            val students = roster.mapNotNull { row ->
                val id = row.studentId ?: return@mapNotNull null
                val status = row.status ?: "present"
                studentsById[id]?.copy(attendance = status) ?: NativeClassSparkStudent(id, row.studentName, 0, status, NativeClassSparkAvatar("valley", null, null))
            }
            // The synthetic class counts students after the roster filtering above.
            board = NativeClassSparkBoard(NativeClassSparkClass(slot.classId, slot.className, null, null, null, students.size), students, List(categoryArray.length()) { index -> categoryArray.getJSONObject(index).toNativeClassSparkCategory() }, slot.scheduledDate)
            selectedAttendanceSlot = slot
            // The occurrence stored here comes from the load_register response, and its revision
            // is what saveAttendance later sends as expectedRevision.
            attendanceRegister = NativeAttendanceRegister(registerData.getJSONObject("occurrence").toNativeAttendanceOccurrence(), roster)
        } catch (providedError: Exception) {
            // Board and register are cleared together on failure, but selectedAttendanceSlot keeps
            // whatever value it already had.
            board = null
            attendanceRegister = null
            error = providedError.message
        } finally {
            if (showLoader) loading = false
        }
    }

    fun closeBoard() {
        board = null
        selectedAttendanceSlot = null
        attendanceRegister = null
        error = null
    }

    /**
     * Returns false at once when no board is open, without touching saving or error.
     */
    suspend fun award(token: String, student: NativeClassSparkStudent, category: NativeClassSparkCategory): Boolean {
        val current = board ?: return false
        val key = "${current.classroom.id}:${student.id}:${category.id}"
        // The same request id is reused for this award until it succeeds.
        val requestId = pendingBehaviorRequestIds.getOrPut(key) { UUID.randomUUID().toString() }
        saving = true; error = null
        try {
            val body = JSONObject().put("action", "award_behavior").put("classId", current.classroom.id).put("studentId", student.id).put("categoryId", category.id).put("requestId", requestId)
            val response = Api.call("mobile-classspark", body, token)
            // Reads the nested "award" object if present, otherwise the top-level response.
            val awardData = response.optJSONObject("award") ?: response
            // If the server omits totalPoints, the local sum is used: a student on 10 points given
            // a category worth 2 shows 12.
            val totalPoints = awardData.optInt("totalPoints", student.points + category.points)
            // Only the matching student changes. Assigning a new board copy is what lets Compose
            // observe the update.
            board = current.copy(students = current.students.map { item -> if (item.id == student.id) item.copy(points = totalPoints) else item })
            pendingBehaviorRequestIds.remove(key)
            return true
        } catch (providedError: Exception) {
            error = providedError.message
            return false
        } finally {
            saving = false
        }
    }


    /**
     * Returns false when no register is loaded. statuses maps student ids to chosen statuses and
     * overrides the roster values.
     */
    suspend fun saveAttendance(token: String, statuses: Map<String, String>): Boolean {
        val current = attendanceRegister ?: return false
        // The same request id is reused while the register and chosen statuses stay unchanged.
        val rosterFingerprint = current.roster.map { it.enrollmentId to (statuses[it.studentId ?: ""] ?: it.status ?: "present") }.sortedBy { it.first }.joinToString("|") { "${it.first}:${it.second}" }
        val key = "${current.occurrence.id}:$rosterFingerprint"
        val requestId = pendingAttendanceRequestIds.getOrPut(key) { UUID.randomUUID().toString() }
        saving = true; error = null
        try {
            // Local time as HH:mm is used as the arrival time for late rows that have none
            // recorded.
            val time = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
            val records = org.json.JSONArray()
            current.roster.forEach { row ->
                val status = statuses[row.studentId ?: ""] ?: row.status ?: "present"
                val record = JSONObject().put("enrollmentId", row.enrollmentId).put("status", status)
                row.note?.takeIf { it.isNotBlank() }?.let { record.put("note", it) }
                if (status == "late") record.put("arrivalTime", row.arrivalTime ?: time)
                // Excused rows always carry a reason code, falling back to "approved_other".
                if (status == "excused") record.put("excuseReasonCode", row.excuseType ?: "approved_other")
                records.put(record)
            }
            val body = JSONObject().put("action", "save_register").put("requestId", requestId).put("occurrenceId", current.occurrence.id).put("expectedRevision", current.occurrence.revision).put("records", records)
            // A correction reason is attached only when the stored revision is above zero.
            if (current.occurrence.revision > 0) body.put("correctionReason", "Updated from Harborlight Android")
            Api.call("attendance-rpc", body, token)
            // The register is not reloaded here, so attendanceRegister keeps the revision it was
            // loaded with.
            pendingAttendanceRequestIds.remove(key)
            return true
        } catch (providedError: Exception) {
            error = providedError.message
            return false
        } finally {
            saving = false
        }
    }

}
