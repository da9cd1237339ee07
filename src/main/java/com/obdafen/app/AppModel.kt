/*
 * Holds a signed-in session for a Compose UI as observable state and moves it forward through
 * backend calls made with Api.call. Sign-in runs login, then verify when a two-factor challenge
 * comes back, or google; each successful path ends in commit, which wipes the previous account's
 * state, persists the token and runs refresh. Refresh then loads the home summary, conversations,
 * tasks and schedule, choosing the last two by role. Account-bound calls snapshot token and
 * accountGeneration before awaiting and drop the response unless both still match, so a sign-out
 * or role switch mid-request keeps stale data out. start must run first, because store and
 * preferences are lateinit.
 */
package com.obdafen.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppModel : ViewModel() {
    /**
     * Assigned once in start; whether it is initialized is also the guard that makes start a
     * one-time call.
     */
    lateinit var store: SessionStore
    private lateinit var preferences: SharedPreferences
    /**
     * Mirrors store.token; while it is null, currentAccountRequest returns null and every
     * account-bound call returns without a request.
     */
    var token by mutableStateOf<String?>(null)
    /**
     * Set to true only after a home summary for the current account has parsed; clearAccountState
     * sets it back to false.
     */
    var sessionReady by mutableStateOf(false)
    var role by mutableStateOf("")
    var roles by mutableStateOf(listOf<String>())
    var org by mutableStateOf("ObdaFen")
    var orgLogoUrl by mutableStateOf<String?>(null)
    var email by mutableStateOf("")
    var cards by mutableStateOf(listOf<HomeCard>())
    var conversations by mutableStateOf(listOf<Conversation>())
    /**
     * Keyed by conversation id; the map is replaced, never mutated, so Compose observes each
     * change.
     */
    var messages by mutableStateOf(mapOf<String, List<ChatMessage>>())
    var currentUserId by mutableStateOf<String?>(null)
    var hasMoreMessages by mutableStateOf(mapOf<String, Boolean>())
    var tasks by mutableStateOf(listOf<StaffTask>())
    var taskView by mutableStateOf("assigned")
    var assignablePeople by mutableStateOf(listOf<AssignablePerson>())
    var weeklySchedule by mutableStateOf(listOf<WeekScheduleItem>())
    /**
     * Conversation ids with a message load or a send in flight; loadMessages and sendMessage
     * refuse a second concurrent call for the same id.
     */
    var loadingConversationIds by mutableStateOf(setOf<String>())
    var sendingConversationIds by mutableStateOf(setOf<String>())
    /**
     * Challenge token from a login or Google sign-in that needs two-factor; verify sends it back
     * with the code.
     */
    var challenge by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var messageError by mutableStateOf<String?>(null)
    var accountDeletionError by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var theme by mutableStateOf("white")
    /**
     * Bumped by clearAccountState. Together with token it identifies an account session:
     * switchRole keeps the same token, so a request started at generation 3 is dropped once a
     * switch moves this to 4.
     */
    private var accountGeneration = 0L

    /**
     * Runs only once per ViewModel instance, so a recreated screen reusing this model does not
     * reload. The theme is normalized and written back, so the stored value is always in
     * normalized form. refresh is launched only when a saved token exists.
     */
    fun start(context: Context) {
        if (::store.isInitialized) return
        store = SessionStore(context)
        preferences = context.getSharedPreferences("obdafen.preferences", Context.MODE_PRIVATE)
        theme = normalizeAppearance(preferences.getString("theme", "white"))
        preferences.edit().putString("theme", theme).apply()
        token = store.token
        if (token != null) viewModelScope.launch { refresh() }
    }

    /**
     * Needs start to have run, since preferences is lateinit.
     */
    fun updateTheme(value: String) {
        theme = normalizeAppearance(value)
        preferences.edit().putString("theme", theme).apply()
    }

    /**
     * Non-suspending wrappers for UI handlers; the coroutines live in viewModelScope and are
     * cancelled when the model is cleared.
     */
    fun submitLogin(identifier: String, password: String) { viewModelScope.launch { login(identifier, password) } }
    fun submitVerification(code: String) { viewModelScope.launch { verify(code) } }
    fun submitGoogle(context: Context) { viewModelScope.launch { google(context) } }

    /**
     * The identifier is lowercased before sending. An mfa_required status stores the challenge
     * and, when enrollment is needed, shows the setup key through error. Otherwise the token is
     * taken from session.session_token, falling back to a top-level sessionToken; commit rejects a
     * blank result.
     */
    suspend fun login(identifier: String, password: String) {
        busy = true
        error = null
        try {
            val response = Api.call("two-factor-auth", JSONObject().put("action", "login").put("identifier", identifier.lowercase()).put("password", password))
            if (response.optString("status") == "mfa_required") {
                challenge = response.optJSONObject("challenge")?.optString("challengeToken")
                response.optJSONObject("challenge")?.optJSONObject("enrollmentSetup")?.optString("manualEntryKey")?.takeIf { it.isNotBlank() }?.let {
                    error = "Set up two-factor authentication with this key: $it, then enter the verification code."
                }
            } else commit(response.optJSONObject("session")?.optString("session_token")?.takeIf { it.isNotBlank() } ?: response.optString("sessionToken"))
        } catch (exception: CancellationException) {
            // Rethrowing keeps a scope cancellation from turning into a visible error message.
            throw exception
        } catch (exception: Exception) {
            error = exception.message
        } finally {
            busy = false
        }
    }

    /**
     * Sends the stored challenge with the TOTP method. If the response has no session token,
     * commit throws, the message lands in error and the challenge stays set, so the user can
     * retry.
     */
    suspend fun verify(code: String) {
        busy = true
        try {
            val response = Api.call("two-factor-auth", JSONObject().put("action", "verify-login").put("challengeToken", challenge).put("method", "totp").put("code", code))
            commit(response.optJSONObject("session")?.optString("session_token") ?: "")
            challenge = null
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message
        } finally {
            busy = false
        }
    }

    /**
     * Snapshot taken before a request; returns null when signed out, which callers treat as "do
     * nothing".
     */
    internal fun currentAccountRequest(): AccountRequestContext? = token?.let { AccountRequestContext(it, accountGeneration) }
    internal fun isCurrentAccountRequest(request: AccountRequestContext) = token == request.token && accountGeneration == request.generation

    /**
     * Resets every per-account field but leaves token, theme and busy untouched. Bumping
     * accountGeneration and directoryRequestVersion makes in-flight responses fail their checks,
     * so they cannot write into the cleared state.
     */
    internal fun clearAccountState() {
        accountGeneration += 1
        sessionReady = false
        role = ""
        roles = emptyList()
        org = "ObdaFen"
        orgLogoUrl = null
        email = ""
        cards = emptyList()
        conversations = emptyList()
        messages = emptyMap()
        currentUserId = null
        hasMoreMessages = emptyMap()
        tasks = emptyList()
        taskView = "assigned"
        assignablePeople = emptyList()
        weeklySchedule = emptyList()
        loadingConversationIds = emptySet()
        sendingConversationIds = emptySet()
        challenge = null
        error = null
        messageError = null
        accountDeletionError = null
        directoryUsers = emptyList()
        directoryCampuses = emptyList()
        directorySchools = emptyList()
        directoryHasMore = false
        directoryTotal = 0
        directoryLoading = false
        directoryRequestVersion += 1
        loadedMessageIds.clear()
        lastMarkedMessageIds.clear()
        pendingOutgoing.clear()
    }

    /**
     * require throws with a readable message that the callers' catch blocks copy into error. State
     * is cleared before the new token is set, so the new session starts on a fresh generation; the
     * token is persisted before refresh starts.
     */
    private suspend fun commit(value: String) {
        require(value.isNotBlank()) { "The sign-in response was incomplete." }
        clearAccountState()
        store.token = value
        token = value
        refresh()
    }

    /**
     * Returns at once when signed out. Each awaited step is followed by a check of the request
     * snapshot, so a sign-out or role switch mid-refresh stops the remaining loads.
     */
    suspend fun refresh() {
        val request = currentAccountRequest() ?: return
        try {
            val response = Api.call("mobile-home", JSONObject().put("action", "summary"), request.token)
            if (!isCurrentAccountRequest(request)) return
            val identity = response.optJSONObject("identity")
            role = response.optString("role")
            // For example, availableRoles ["teacher","admin"] gives that list; with no array the
            // list is just [role].
            roles = response.optJSONArray("availableRoles")?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: listOf(role)
            org = identity?.nullableString("organizationName") ?: "ObdaFen"
            orgLogoUrl = identity?.nullableString("organizationLogoUrl")
            email = identity?.optString("email") ?: ""
            val array = response.optJSONArray("cards")
            // A null card value stays null rather than zero; a card counts as available only when
            // availability is exactly "available".
            cards = array?.let { source -> (0 until source.length()).map { source.getJSONObject(it) }.map { HomeCard(it.getString("id"), it.getString("title"), if (it.isNull("value")) null else it.getInt("value"), it.optString("availability") == "available") } } ?: emptyList()
            sessionReady = true
            // Tasks and schedule are only requested for roles that use them.
            if (response.optBoolean("available", true)) refreshConversations() else conversations = emptyList()
            if (!isCurrentAccountRequest(request)) return
            // The role goes through normalizeDirectoryRole before the membership check against
            // staffTaskRoles.
            if (normalizeDirectoryRole(role) in staffTaskRoles) refreshTasks(taskView) else tasks = emptyList()
            if (!isCurrentAccountRequest(request)) return
            if (normalizeDirectoryRole(role) in teachingRoles) refreshSchedule() else weeklySchedule = emptyList()
        } catch (exception: Exception) {
            // The broad catch also receives failures from the nested loads, but a message is shown
            // only if the same account is still active.
            if (isCurrentAccountRequest(request)) error = exception.message
        }
    }

    /**
     * taskView is updated before the request, so a later default refresh uses the new view even if
     * this call fails. currentUserId keeps its old value when the response leaves it out.
     */
    suspend fun refreshTasks(view: String = taskView) {
        val request = currentAccountRequest() ?: return
        try {
            taskView = view
            val response = Api.call("mobile-tasks", JSONObject().put("action", "list").put("view", view), request.token)
            if (!isCurrentAccountRequest(request)) return
            currentUserId = response.nullableString("currentUserId") ?: currentUserId
            val rows = response.optJSONArray("tasks")
            tasks = rows?.let { array -> (0 until array.length()).map { toStaffTask(array.getJSONObject(it), currentUserId) } } ?: emptyList()
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
        }
    }

    /**
     * With org.json, putting a null value removes the key, so null status, notes or delayReason
     * are left out of the body. On success the whole task list is reloaded.
     */
    suspend fun updateTaskStatus(task: StaffTask, status: String?, notes: String?, delayReason: String?) {
        val request = currentAccountRequest() ?: return
        try {
            Api.call(
                "mobile-tasks",
                JSONObject()
                    .put("action", "update_assignment")
                    .put("taskId", task.id)
                    .put("status", status)
                    .put("notes", notes)
                    .put("delayReason", delayReason),
                request.token
            )
            if (isCurrentAccountRequest(request)) refreshTasks()
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
        }
    }

    /**
     * Returns true only when the call succeeded and the account is unchanged; the task list is not
     * reloaded here.
     */
    suspend fun editTask(task: StaffTask, title: String?, description: String?, deadline: String?, priority: String?): Boolean {
        val request = currentAccountRequest() ?: return false
        return try {
            Api.call(
                "mobile-tasks",
                JSONObject()
                    .put("action", "update_task")
                    .put("taskId", task.id)
                    .put("title", title)
                    .put("description", description)
                    .put("deadline", deadline)
                    .put("priority", priority),
                request.token
            )
            isCurrentAccountRequest(request)
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
            false
        }
    }

    suspend fun loadAssignable(task: StaffTask) {
        val request = currentAccountRequest() ?: return
        try {
            val response = Api.call("mobile-tasks", JSONObject().put("action", "list_assignable").put("taskId", task.id), request.token)
            if (!isCurrentAccountRequest(request)) return
            val rows = response.optJSONArray("users")
            assignablePeople = rows?.let { array -> (0 until array.length()).map { array.getJSONObject(it) }.map { user ->
                val name = listOf(user.optString("first_name"), user.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { user.optString("email", "Staff member") }
                AssignablePerson(user.getString("id"), name, user.optString("role"))
            } } ?: emptyList()
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
        }
    }

    /**
     * Returns true once the assignment call succeeds, whether or not the following task reload
     * succeeds.
     */
    suspend fun setTaskAssignees(task: StaffTask, userIds: List<String>): Boolean {
        val request = currentAccountRequest() ?: return false
        return try {
            Api.call("mobile-tasks", JSONObject().put("action", "set_assignees").put("taskId", task.id).put("userIds", JSONArray(userIds)), request.token)
            if (!isCurrentAccountRequest(request)) return false
            refreshTasks()
            true
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
            false
        }
    }

    suspend fun refreshSchedule() {
        val request = currentAccountRequest() ?: return
        try {
            // Only called from refresh for roles in teachingRoles.
            val response = Api.call("mobile-teacher-schedule", JSONObject().put("action", "list_week"), request.token)
            if (!isCurrentAccountRequest(request)) return
            val rows = response.optJSONArray("items")
            weeklySchedule = rows?.let { array -> (0 until array.length()).map { toWeekScheduleItem(array.getJSONObject(it)) } } ?: emptyList()
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
        }
    }

    var directoryUsers by mutableStateOf(listOf<MobileUser>())
    var directoryCampuses by mutableStateOf(listOf<DirectoryOption>())
    var directorySchools by mutableStateOf(listOf<DirectorySchool>())
    var directoryHasMore by mutableStateOf(false)
    var directoryTotal by mutableIntStateOf(0)
    var directoryLoading by mutableStateOf(false)
    // Incremented for every directory request so that responses of older
    // requests are ignored.
    private var directoryRequestVersion = 0

    /**
     * Loads one page of up to 50 users. A fresh load sets offset 0 and replaces the list; an
     * append uses the current count as offset, so with 50 users loaded the next page starts at 50.
     * Campus and school filters are replaced with every response.
     */
    suspend fun loadDirectory(
        query: String = "",
        category: String = "all",
        campusId: String? = null,
        schoolId: String? = null,
        append: Boolean = false
    ) {
        val request = currentAccountRequest() ?: return
        // An append is ignored while any load is running, but a fresh load always starts and
        // supersedes whatever is in flight.
        if (append && directoryLoading) return
        val version = directoryRequestVersion + 1
        directoryRequestVersion = version
        directoryLoading = true
        try {
            val body = JSONObject()
                .put("action", "list")
                .put("query", query)
                .put("category", category)
                .put("limit", 50)
                .put("offset", if (append) directoryUsers.size else 0)
            // Null filters are not sent at all.
            campusId?.let { body.put("campusId", it) }
            schoolId?.let { body.put("schoolId", it) }
            val response = Api.call("mobile-users", body, request.token)
            // Drops the response if a newer directory request started or the account changed
            // meanwhile.
            if (version != directoryRequestVersion || !isCurrentAccountRequest(request)) return
            val rows = response.optJSONArray("users")
            val nextUsers = rows?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it).toMobileUser() }
            } ?: emptyList()
            // Appended pages are deduplicated by id, so a user repeated at a page boundary appears
            // only once.
            directoryUsers = if (append) (directoryUsers + nextUsers).distinctBy { it.id } else nextUsers
            val filters = response.optJSONObject("filters")
            val campuses = filters?.optJSONArray("campuses")
            directoryCampuses = campuses?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.map {
                    DirectoryOption(it.getString("id"), it.optString("name", "Campus"))
                }
            } ?: emptyList()
            val schools = filters?.optJSONArray("schools")
            directorySchools = schools?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.map {
                    DirectorySchool(it.getString("id"), it.optString("name", "School"), it.nullableString("campusId"))
                }
            } ?: emptyList()
            val page = response.optJSONObject("page")
            directoryHasMore = page?.optBoolean("hasMore") == true
            // optInt gives 0 when page exists without a total; the loaded count is used only when
            // page itself is missing.
            directoryTotal = page?.optInt("total") ?: directoryUsers.size
        } catch (exception: Exception) {
            if (version == directoryRequestVersion && isCurrentAccountRequest(request)) {
                error = exception.message
                // A failed fresh load empties the list; a failed append keeps what was already
                // loaded.
                if (!append) directoryUsers = emptyList()
            }
        } finally {
            // Only the latest request clears the loading flag, so a superseded request cannot hide
            // the spinner of the newer one.
            if (version == directoryRequestVersion && isCurrentAccountRequest(request)) directoryLoading = false
        }
    }

    suspend fun loadUserProfile(userId: String): MobileUser? {
        val request = currentAccountRequest() ?: return null
        return try {
            val response = Api.call("mobile-users", JSONObject().put("action", "profile").put("userId", userId), request.token)
            // getJSONObject throws when profile is missing, which ends in error and a null result.
            val profile = response.getJSONObject("profile").toMobileUser()
            if (isCurrentAccountRequest(request)) profile else null
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
            null
        }
    }

    /**
     * Asks the server for the direct conversation, then reloads the conversation list to find it.
     * If it is not in the first 50 listed, a local Conversation with the user's display name and
     * no unread messages is returned.
     */
    suspend fun startDirectChat(user: MobileUser): Conversation? {
        val request = currentAccountRequest() ?: return null
        messageError = null
        return try {
            val response = Api.call("mobile-messages", JSONObject().put("action", "get_or_create_direct").put("targetUserId", user.id), request.token)
            if (!isCurrentAccountRequest(request)) return null
            val id = response.getString("conversationId")
            refreshConversations()
            if (!isCurrentAccountRequest(request)) null
            else conversations.firstOrNull { it.id == id }
                ?: Conversation(id, user.displayName, "No messages yet", 0)
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) messageError = exception.message
            null
        }
    }

    suspend fun requestAccountDeletion(confirmEmail: String, currentPassword: String): AccountErasureRequest? {
        val request = currentAccountRequest() ?: return null
        accountDeletionError = null
        return try {
            // The email is trimmed; putOpt skips a null value, so an empty password is left out of
            // the body.
            val response = Api.call("mobile-account", JSONObject().put("action", "request_erasure").put("confirmEmail", confirmEmail.trim()).putOpt("currentPassword", currentPassword.takeIf { it.isNotEmpty() }), request.token)
            if (!isCurrentAccountRequest(request)) return null
            parseAccountErasureRequest(response)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) accountDeletionError = exception.message ?: "The deletion request could not be submitted."
            null
        }
    }

    /**
     * Loads only the first 50 conversations.
     */
    suspend fun refreshConversations() {
        val request = currentAccountRequest() ?: return
        messageError = null
        try {
            val response = Api.call("mobile-messages", JSONObject().put("action", "list_conversations").put("limit", 50).put("offset", 0), request.token)
            if (!isCurrentAccountRequest(request)) return
            currentUserId = response.nullableString("currentUserId") ?: currentUserId
            val rows = response.optJSONArray("conversations")
            conversations = rows?.let { array -> (0 until array.length()).map { toConversation(array.getJSONObject(it)) } } ?: emptyList()
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) messageError = exception.message
        }
    }

    // IDs of the messages loaded per conversation; their count is the offset
    // used when loading older messages.
    private val loadedMessageIds = mutableMapOf<String, MutableSet<String>>()
    /**
     * Per conversation, the last message id sent with mark_read, so reopening with no new messages
     * sends no request.
     */
    private val lastMarkedMessageIds = mutableMapOf<String, String>()
    /**
     * Per conversation, the client id of a send that has not yet succeeded.
     */
    private val pendingOutgoing = mutableMapOf<String, PendingOutgoing>()

    /**
     * Skipped while a load for the same conversation is running. Loaded message ids are recorded
     * so their count can serve as the offset for older pages.
     */
    suspend fun loadMessages(conversationId: String, older: Boolean = false, markRead: Boolean = true) {
        val request = currentAccountRequest() ?: return
        if (loadingConversationIds.contains(conversationId)) return
        messageError = null
        loadingConversationIds = loadingConversationIds + conversationId
        try {
            // For example, with 50 ids loaded an older-page request uses offset 50; a normal load
            // always fetches the newest page at offset 0.
            val offset = if (older) loadedMessageIds[conversationId]?.size ?: 0 else 0
            val response = Api.call("mobile-messages", JSONObject().put("action", "list_messages").put("conversationId", conversationId).put("limit", 50).put("offset", offset), request.token)
            if (!isCurrentAccountRequest(request)) return
            currentUserId = response.nullableString("currentUserId") ?: currentUserId
            val rows = response.optJSONArray("messages")
            val loaded = rows?.let { array -> (0 until array.length()).map { toChatMessage(array.getJSONObject(it)) } } ?: emptyList()
            loadedMessageIds.getOrPut(conversationId) { mutableSetOf() }.addAll(loaded.map { it.id })
            messages = messages + (conversationId to mergeChatMessages(messages[conversationId].orEmpty(), loaded))
            // hasMore is set on the first load and on each older page; reloading the newest page
            // later does not overwrite it, so reaching the end stays recorded.
            if (older || hasMoreMessages[conversationId] == null) {
                val page = response.optJSONObject("page")
                hasMoreMessages = hasMoreMessages + (conversationId to (page?.optBoolean("hasMore") == true))
            }
            // Marks the conversation read through the newest message, once per message ID.
            val newestMessage = loaded.lastOrNull()
            if (markRead && !older && newestMessage != null && lastMarkedMessageIds[conversationId] != newestMessage.id) {
                Api.call("mobile-messages", JSONObject().put("action", "mark_read").put("conversationId", conversationId).put("throughMessageId", newestMessage.id), request.token)
                if (isCurrentAccountRequest(request)) {
                    // The unread badge is cleared locally only after the server accepted the mark
                    // and the account is still the same.
                    lastMarkedMessageIds[conversationId] = newestMessage.id
                    conversations = conversations.map { if (it.id == conversationId) it.copy(unreadCount = 0) else it }
                }
            }
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) messageError = exception.message
        } finally {
            // If the account changed, clearAccountState has already emptied this set.
            if (isCurrentAccountRequest(request)) loadingConversationIds = loadingConversationIds - conversationId
        }
    }

    /**
     * Trims the text; blank content or a send already running for the conversation returns false
     * without a request.
     */
    suspend fun sendMessage(conversationId: String, content: String): Boolean {
        val request = currentAccountRequest() ?: return false
        val body = content.trim()
        if (body.isBlank() || sendingConversationIds.contains(conversationId)) return false
        messageError = null
        sendingConversationIds = sendingConversationIds + conversationId
        try {
            // A retry with the same text reuses the failed attempt's client id: "hi" fails, then
            // sending "hi" again keeps the id, while "hello" gets a new UUID that replaces it.
            val outgoing = pendingOutgoing[conversationId]?.takeIf { it.content == body } ?: PendingOutgoing(UUID.randomUUID().toString(), body)
            pendingOutgoing[conversationId] = outgoing
            val response = Api.call("mobile-messages", JSONObject().put("action", "send_message").put("conversationId", conversationId).put("clientMessageId", outgoing.id).put("content", body).put("messageType", "text"), request.token)
            if (!isCurrentAccountRequest(request)) return false
            currentUserId = response.nullableString("currentUserId") ?: currentUserId
            val message = toChatMessage(response.getJSONObject("message"))
            // The pending entry is removed only after a successful send.
            pendingOutgoing.remove(conversationId)
            loadedMessageIds.getOrPut(conversationId) { mutableSetOf() }.add(message.id)
            messages = messages + (conversationId to mergeChatMessages(messages[conversationId].orEmpty(), listOf(message)))
            // The conversation preview shows the trimmed text and the server's timestamp.
            conversations = conversations.map { if (it.id == conversationId) it.copy(lastMessage = body, unreadCount = 0, lastMessageAt = message.createdAt) else it }
            return true
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) messageError = exception.message
            return false
        } finally {
            if (isCurrentAccountRequest(request)) sendingConversationIds = sendingConversationIds - conversationId
        }
    }

    /**
     * Local state is cleared before the network call, so the app is signed out even when the
     * logout request fails; runCatching discards that failure.
     */
    suspend fun signOut() {
        val oldToken = token
        store.token = null
        token = null
        clearAccountState()
        // Nothing is sent when no one was signed in.
        oldToken ?: return
        runCatching { Api.call("mobile-auth", JSONObject().put("action", "logout"), oldToken) }
    }

    /** The erasure request for the account's own email; a failure shows in accountDeletionError. */
    suspend fun deleteAccount() {
        // The empty password is left out of the request body by requestAccountDeletion.
        requestAccountDeletion(email, "")
    }

    /**
     * After the server accepts the switch, state is cleared, which bumps the generation even
     * though the token stays the same, and then everything is reloaded for the new role.
     */
    suspend fun switchRole(value: String) {
        val request = currentAccountRequest() ?: return
        try {
            Api.switchRole(value, request.token)
            if (!isCurrentAccountRequest(request)) return
            clearAccountState()
            refresh()
        } catch (exception: Exception) {
            if (isCurrentAccountRequest(request)) error = exception.message
        }
    }

    /**
     * Gets a Google ID token through Credential Manager and exchanges it with the backend without
     * a session token. An authenticated decision goes through commit, mfa_required stores the
     * challenge for verify, and any other status shows the decision's message.
     */
    suspend fun google(context: Context) {
        busy = true
        error = null
        try {
            val googleOption = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
            val credentialManager = CredentialManager.create(context)
            val credential = credentialManager.getCredential(context, GetCredentialRequest.Builder().addCredentialOption(googleOption).build()).credential
            val supportedGoogleTypes = setOf(
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
            )
            // Only custom credentials of the two Google ID token types can be parsed by
            // GoogleIdTokenCredential.createFrom.
            if (credential !is CustomCredential || credential.type !in supportedGoogleTypes) throw IllegalStateException("Google returned an unsupported credential type.")
            val googleAccount = GoogleIdTokenCredential.createFrom(credential.data)
            val response = Api.call("mobile-auth", JSONObject().put("action", "google-login").put("idToken", googleAccount.idToken))
            val decision = mobileSocialAuthDecision(response)
            when (decision.status) {
                "authenticated" -> commit(requireNotNull(decision.sessionToken))
                "mfa_required" -> challenge = decision.challengeToken
                else -> error = decision.message
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: NoCredentialException) {
            error = "No eligible Google account is available on this device."
        } catch (_: GetCredentialException) {
            error = "Google sign-in was not completed. Please try again."
        } catch (exception: Exception) {
            error = exception.message
        } finally {
            busy = false
        }
    }
}
