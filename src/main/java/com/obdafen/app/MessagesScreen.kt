/*
 * Runs the Messages tab as one composable that picks a sub-screen from three pieces of local
 * state: the selected conversation id, a directory flag and an opened profile. The list, directory
 * and profile screens change that state through callbacks. Going from the directory to a profile
 * and on to a chat therefore ends with only the conversation open. Each screen starts its loads
 * from LaunchedEffect or from buttons on a coroutine scope, then reads the model's lists, maps and
 * error text as they change.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Pairs of the category id handed to loadDirectory and the chip label; "all" is also the
 * directory's starting category.
 */
private val directoryCategories = listOf("all" to "All", "staff" to "Staff", "student" to "Students")

/** The Messages tab: conversations, one conversation, the directory and a profile. */
@Composable
internal fun MessagesScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    // Kept as the MutableState object, not a delegate, so the same state can be handed to each
    // conversation row. rememberSaveable keeps the open conversation across recreation, while
    // profile below uses remember and is lost then.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    var directory by rememberSaveable { mutableStateOf(false) }
    var profile by remember { mutableStateOf<MobileUser?>(null) }
    // Copied into local vals because neither a MutableState property nor a delegated var can be
    // smart cast to non-null inside the when.
    val conversationId = selected.value
    val person = profile
    // The first matching branch wins: an open conversation hides a profile, which hides the
    // directory, so the list shows only when all three are empty.
    when {
        conversationId != null -> ConversationScreen(model, conversationId) { selected.value = null }
        // Starting a chat clears the profile and the directory flag before selecting the
        // conversation, so Back from that chat returns to the conversation list rather than to the
        // profile or directory.
        person != null -> ProfileScreen(model, person, { profile = null }) { conversation ->
            profile = null
            directory = false
            selected.value = conversation.id
        }
        directory -> DirectoryScreen(model, { directory = false }) { profile = it }
        else -> {
            // Keyed on Unit, yet it runs again each time the list branch re-enters composition,
            // for example on Back from a conversation, so the list refreshes after every visit.
            LaunchedEffect(Unit) { model.refreshConversations() }
            val conversations: List<Any?> = model.conversations
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Messages", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                        OutlinedButton({ scope.launch { model.refreshConversations() } }) { Text("Refresh") }
                        OutlinedButton({ directory = true }) { Text("Directory") }
                    }
                    model.messageError?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                }
                // Conversation ids must be unique, because LazyColumn rejects duplicate keys; the
                // list is read as List<Any?> and cast back to Conversation for keys and rows.
                items(
                    count = conversations.size,
                    key = ItemKeyLookup({ (it as Conversation).id }, conversations),
                    contentType = ItemContentTypeLookup(NullContentType, conversations),
                ) { index -> ConversationListItem(conversations[index] as Conversation, selected) }
            }
        }
    }
}

@Composable
private fun ConversationScreen(model: AppModel, conversationId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the conversation id, so the draft resets when another conversation is shown.
    var text by remember(conversationId) { mutableStateOf("") }
    // Loads on entry and again whenever the id changes; a load still running for the old id is
    // cancelled by the restart.
    LaunchedEffect(conversationId) { model.loadMessages(conversationId) }
    val conversation = model.conversations.firstOrNull { it.id == conversationId }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Back") }
            Text(conversation?.name.orEmpty(), style = MaterialTheme.typography.titleLarge)
        }
        model.messageError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A missing map entry reads as null, so the Load older row appears only when the model
            // has marked more messages for this id; it is disabled while a load for this id is in
            // progress.
            if (model.hasMoreMessages[conversationId] == true) item {
                OutlinedButton({ scope.launch { model.loadMessages(conversationId, older = true) } }, enabled = conversationId !in model.loadingConversationIds) { Text("Load older") }
            }
            items(model.messages[conversationId].orEmpty(), key = { it.id }) { message ->
                Column {
                    // The stamp keeps the first 16 characters of createdAt and turns every 'T'
                    // into a space; a message whose sender id equals the current user shows "You".
                    Text(
                        (if (message.senderId == model.currentUserId) "You" else message.sender.displayName) + " · " + message.createdAt.take(16).replace('T', ' '),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(message.content)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Message") })
            // The draft is cleared only when sendMessage reports true, so a failed send keeps the
            // text; the button stays disabled while this conversation is in
            // sendingConversationIds.
            Button({ scope.launch { if (model.sendMessage(conversationId, text)) text = "" } }, enabled = conversationId !in model.sendingConversationIds) { Text("Send") }
        }
    }
}

@Composable
private fun DirectoryScreen(model: AppModel, onBack: () -> Unit, onProfile: (MobileUser) -> Unit) {
    val scope = rememberCoroutineScope()
    val query = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("all") }
    val campusId = rememberSaveable { mutableStateOf("") }
    val schoolId = rememberSaveable { mutableStateOf("") }
    // All four values are effect keys, so any change, including each typed character, restarts the
    // effect and cancels a load still running; an empty campus or school id is sent as null.
    LaunchedEffect(query.value, category.value, campusId.value, schoolId.value) {
        model.loadDirectory(query.value, category.value, campusId.value.ifEmpty { null }, schoolId.value.ifEmpty { null })
    }
    val users: List<Any?> = model.directoryUsers
    val userRow = UserDirectoryItem(model.directoryUsers, scope, onProfile, model)
    // The search and filters stay above the list as it scrolls.
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onBack) { Text("Back") }
                Text("Directory", style = MaterialTheme.typography.headlineSmall)
            }
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Search people") }, singleLine = true)
            DirectoryChips(directoryCategories, category)
            DirectoryChips(listOf("" to "All campuses") + model.directoryCampuses.map { it.id to it.name }, campusId)
            // Schools are limited to the chosen campus; with the "" campus chip picked, every
            // school is offered.
            DirectoryChips(listOf("" to "All schools") + model.directorySchools.filter { campusId.value.isEmpty() || it.campusId == campusId.value }.map { it.id to it.name }, schoolId)
            Text("${model.directoryTotal} people", style = MaterialTheme.typography.labelLarge)
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(
                count = users.size,
                key = ItemKeyLookup({ (it as MobileUser).id }, users),
                contentType = ItemContentTypeLookup(NullContentType, users),
                itemContent = userRow,
            )
            if (model.directoryHasMore) item { LoadMoreItem(scope, model, query, category, campusId, schoolId) }
        }
    }
}

@Composable
private fun DirectoryChips(options: List<Pair<String, String>>, state: MutableState<String>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping a chip writes its id, so tapping the selected chip leaves it selected rather
        // than toggling it off; the "" chips stand for no filter.
        items(options) { (id, name) -> FilterChip(state.value == id, { state.value = id }, { Text(name) }) }
    }
}

@Composable
private fun ProfileScreen(model: AppModel, user: MobileUser, onBack: () -> Unit, onChat: (Conversation) -> Unit) {
    val scope = rememberCoroutineScope()
    val chatBusy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onBack) { Text("Back") }
        RemoteUserAvatar(user)
        Text(user.displayName, style = MaterialTheme.typography.headlineSmall)
        Text(user.roles.joinToString { roleLabel(it) }, color = MaterialTheme.colorScheme.primary)
        Text(user.email)
        listOfNotNull(user.campusName, user.schoolName, user.teamName).forEach { Text(it) }
        Button({ scope.launch { startDirectChatAction(model, user, onChat, chatBusy) } }, enabled = !chatBusy.value) { Text("Send a message") }
        model.messageError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
