/*
 * Shows the weekly schedule as one lazy list. Lessons from the model are grouped by their day
 * number, each group is sorted by start, and sortedWeekdays orders the days. Every day adds a
 * title row and then one card per lesson; Refresh runs refreshScheduleAction on this screen's
 * scope.
 */
package com.obdafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Indexed by day number, so 0 is Sunday and 6 is Saturday.
 */
private val weekdayNames = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

/** The week's lessons by day, Monday first and Sunday last. */
@Composable
internal fun ScheduleScreen(model: AppModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val days = sortedWeekdays(model.weeklySchedule.groupBy { it.day }.map { it.key to it.value.sortedBy { item -> item.start } })
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onBack) { Text("Back") }
                OutlinedButton({ scope.launch { refreshScheduleAction(model) } }) { Text("Refresh") }
            }
            Text("Weekly schedule", style = MaterialTheme.typography.headlineSmall)
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The empty-week text sits inside the header item, so the list always has at least
            // that row.
            if (days.isEmpty()) Text("No lessons this week.")
        }
        // A day number outside 0 to 6 falls back to its raw value, for example 9 gives "Day 9".
        days.forEach { (day, items) ->
            item { Text(weekdayNames.getOrElse(day) { "Day $day" }, style = MaterialTheme.typography.titleMedium) }
            // All days share this one LazyColumn, so lesson ids must be unique across the whole
            // week, not just within a day.
            items(items, key = { it.id }) { item ->
                Card {
                    Column(Modifier.padding(12.dp)) {
                        Text("${item.start}–${item.end}", style = MaterialTheme.typography.labelLarge)
                        Text(item.title, style = MaterialTheme.typography.titleSmall)
                        // A missing curriculum or school is dropped, and with both missing the
                        // line is empty.
                        Text(listOfNotNull(item.curriculum, item.school).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
