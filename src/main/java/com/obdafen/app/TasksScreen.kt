/*
 * Renders the staff Tasks tab. Roles outside the staff set get a notice; everyone else gets a list
 * of the model's tasks with chips that switch between the assigned and created views, and a detail
 * page for one opened task. The opened task is held only as a saveable id and looked up again in
 * model.tasks on each composition. So after a refresh replaces the list, the detail shows the
 * fresh copy, or falls back to the list when the id is gone. The detail page keeps editable copies
 * of the task's fields and sends them through AppModel's suspend calls on a scope tied to the
 * screen.
 */
package com.obdafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pairs of the view key passed to refreshTasks and the chip label. The key is compared with
 * model.taskView to mark the selected chip.
 */
private val taskViews = listOf("assigned" to "Assigned to me", "created" to "Created by me")
/**
 * The statuses a staff member can set on their own assignment, in chip order. Underscores are
 * shown as spaces.
 */
private val assignmentStatuses = listOf("not_started", "in_progress", "delayed", "done")

/** The Tasks tab: the list of model.taskView, and one task opened. */
@Composable
internal fun TasksScreen(model: AppModel) {
    // The role is normalized before the membership check, so the check sees the normalized form of
    // whatever role string the model holds.
    if (normalizeDirectoryRole(model.role) !in staffTaskRoles) {
        Text("Tasks are for staff roles.", Modifier.padding(16.dp))
        return
    }
    // The scope belongs to this composable, so a launched refresh or save is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Only the id survives recreation. If openId names no task in the current list, for example
    // after switching views, open is null and the list shows again.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    val open = model.tasks.firstOrNull { it.id == openId }
    if (open != null) {
        // Going back clears the id rather than a stored task, which returns to the list on the
        // next composition.
        TaskDetail(model, open, scope) { openId = null }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip refreshes from the server with its view instead of filtering locally. It
                // is drawn as selected when model.taskView equals its key.
                taskViews.forEach { (view, label) ->
                    FilterChip(model.taskView == view, { scope.launch { model.refreshTasks(view) } }, { Text(label) })
                }
            }
            // This is the model's shared error text, so a failure from any task call made on this
            // screen shows here.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The empty notice sits in the header item, so the chips stay visible when there are
            // no tasks.
            if (model.tasks.isEmpty()) Text("No tasks.")
        }
        // Keying by id keeps each card tied to its task when a refresh reorders or replaces the
        // list.
        items(model.tasks, key = { it.id }) { task ->
            Card(Modifier.fillMaxWidth().clickable { openId = task.id }) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(task.title, style = MaterialTheme.typography.titleMedium)
                    // Underscores become spaces, so status "in_progress" shows as "in progress".
                    Text("Due ${task.deadline} · ${task.priority} priority · ${task.status.replace('_', ' ')}", style = MaterialTheme.typography.bodySmall)
                    // Shown only when myStatus is set. A delay reason is added in parentheses,
                    // giving for example "My status: delayed (Waiting for keys)".
                    task.myStatus?.let { Text("My status: ${it.replace('_', ' ')}" + (task.delayReason?.let { reason -> " ($reason)" } ?: "")) }
                }
            }
        }
    }
}

@Composable
private fun TaskDetail(model: AppModel, task: StaffTask, scope: CoroutineScope, onBack: () -> Unit) {
    // These fields are keyed on the task object, so a refresh that delivers a changed task resets
    // the local edits to its new values. A task with no status of one's own starts at not_started.
    var status by remember(task) { mutableStateOf(task.myStatus ?: "not_started") }
    var notes by remember(task) { mutableStateOf(task.notes.orEmpty()) }
    var delayReason by remember(task) { mutableStateOf(task.delayReason.orEmpty()) }
    var title by remember(task) { mutableStateOf(task.title) }
    var description by remember(task) { mutableStateOf(task.description.orEmpty()) }
    var deadline by remember(task) { mutableStateOf(task.deadline) }
    var priority by remember(task) { mutableStateOf(task.priority) }
    // choosing and chosen are keyed on the id instead, so they survive a refresh of the same task
    // and the picked assignees are not lost while loadAssignable runs.
    var choosing by remember(task.id) { mutableStateOf(false) }
    val chosen = remember(task.id) { mutableStateListOf<String>().apply { addAll(task.assigneeIds) } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            TextButton(onBack) { Text("Back") }
            // The heading shows the saved title, not the one being edited, until a refresh brings
            // the changed task.
            Text(task.title, style = MaterialTheme.typography.headlineSmall)
            task.description?.let { Text(it) }
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // The status editor appears only when the task carries a myStatus.
        if (task.myStatus != null) item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("My status", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    assignmentStatuses.forEach { FilterChip(status == it, { status = it }, { Text(it.replace('_', ' ')) }) }
                }
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
                // The reason field shows only while delayed is chosen. Its text is kept if another
                // status is picked, but it is then not sent.
                if (status == "delayed") OutlinedTextField(delayReason, { delayReason = it }, Modifier.fillMaxWidth(), label = { Text("Delay reason") })
                // Blank notes go as null. The reason is sent only when the status is delayed and
                // the reason is not blank, so in_progress with leftover reason text sends null.
                Button({ scope.launch { model.updateTaskStatus(task, status, notes.ifBlank { null }, delayReason.takeIf { status == "delayed" && it.isNotBlank() }) } }) { Text("Update my status") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Edit task", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                OutlinedTextField(deadline, { deadline = it }, Modifier.fillMaxWidth(), label = { Text("Deadline") })
                OutlinedTextField(priority, { priority = it }, Modifier.fillMaxWidth(), label = { Text("Priority") })
                // The list is refreshed only when editTask reports success. On failure nothing
                // reloads, and the model's error shows in the header.
                Button({ scope.launch { if (model.editTask(task, title, description, deadline, priority)) model.refreshTasks() } }) { Text("Save changes") }
                // The picker opens at once and fills in as loadAssignable finishes, since its rows
                // come from model.assignablePeople.
                OutlinedButton({ choosing = true; scope.launch { model.loadAssignable(task) } }) { Text("Choose assignees") }
            }
        }
        if (choosing) {
            items(model.assignablePeople, key = { it.id }) { person ->
                Row(Modifier.fillMaxWidth().toggleable(person.id in chosen) { if (it) chosen.add(person.id) else chosen.remove(person.id) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(person.id in chosen, null)
                    Text("${person.name} · ${roleLabel(person.role)}")
                }
            }
            // The picker closes only when setTaskAssignees succeeds. On failure the choices stay
            // for another try.
            item { Button({ scope.launch { if (model.setTaskAssignees(task, chosen.toList())) choosing = false } }) { Text("Save assignees") } }
        } else if (task.assigneeIds.isNotEmpty()) item {
            // Each id is shown as a name when assignablePeople already holds that person, and as
            // the raw id otherwise, since that list is filled only by the picker.
            Text("Assignees: " + task.assigneeIds.joinToString { id -> model.assignablePeople.firstOrNull { it.id == id }?.name ?: id })
        }
    }
}
