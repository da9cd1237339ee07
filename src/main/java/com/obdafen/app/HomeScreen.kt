package com.obdafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val dashboardActions = listOf(
    DashboardAction(TeacherHomeRoute.ClassSpark, "ClassSpark", "Points and class boards", Icons.Default.Star),
    DashboardAction(TeacherHomeRoute.Classes, "Classes", "Your classes", Icons.Default.Groups, compactSpan = 1),
    DashboardAction(TeacherHomeRoute.Attendance, "Attendance", "Today's registers", Icons.Default.HowToReg, compactSpan = 1),
    DashboardAction(TeacherHomeRoute.Schedule, "Schedule", "This week's lessons", Icons.Default.CalendarMonth),
)

/**
 * The home summary: organization, email, role and the cards, with a refresh; for a teaching role
 * also the dashboard, whose routes onRoute opens.
 */
@Composable
internal fun HomeScreen(model: AppModel, onRoute: (TeacherHomeRoute) -> Unit) {
    val scope = rememberCoroutineScope()
    val expanded = LocalConfiguration.current.screenWidthDp >= 600
    LazyVerticalGrid(GridCells.Fixed(if (expanded) 4 else 2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(model.org, style = MaterialTheme.typography.headlineSmall)
                Text(model.email)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(roleLabel(model.role), color = MaterialTheme.colorScheme.primary)
                    OutlinedButton({ scope.launch { refreshWorkspaceAction(model) } }) { Text("Refresh") }
                }
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        if (normalizeDirectoryRole(model.role) in teachingRoles) {
            items(dashboardActions, span = { GridItemSpan(if (expanded) it.expandedSpan else it.compactSpan) }) { action ->
                Card(Modifier.clickable { onRoute(action.route) }) {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(action.icon, null)
                        Column {
                            Text(action.title, style = MaterialTheme.typography.titleMedium)
                            Text(action.subtitle, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        items(model.cards, key = { it.id }) { card ->
            Card(Modifier.alpha(if (card.available) 1f else 0.45f)) {
                Column(Modifier.padding(16.dp)) {
                    Text(card.title, style = MaterialTheme.typography.labelLarge)
                    Text(card.value?.toString() ?: "—", style = MaterialTheme.typography.headlineMedium)
                }
            }
        }
    }
}
