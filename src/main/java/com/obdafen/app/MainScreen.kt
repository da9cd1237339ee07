package com.obdafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** The signed-in app: a bottom bar over every MainDestination. */
@Composable
internal fun MainScreen(model: AppModel) {
    var destination by rememberSaveable { mutableStateOf(MainDestination.Home) }
    var sparkInAttendance by rememberSaveable { mutableStateOf(false) }
    var showSchedule by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                MainDestination.entries.forEach { item ->
                    NavigationBarItem(
                        selected = item == destination,
                        onClick = {
                            destination = item
                            sparkInAttendance = false
                            showSchedule = false
                        },
                        icon = {
                            Icon(
                                when (item) {
                                    MainDestination.Home -> Icons.Default.Home
                                    MainDestination.ClassSpark -> Icons.Default.Star
                                    MainDestination.Tasks -> Icons.Default.Checklist
                                    MainDestination.Messages -> Icons.Default.Chat
                                    MainDestination.Settings -> Icons.Default.Settings
                                },
                                null,
                            )
                        },
                        label = { Text(item.name) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (destination) {
                MainDestination.Home -> if (showSchedule) ScheduleScreen(model) { showSchedule = false } else HomeScreen(model) { route ->
                    when (route) {
                        TeacherHomeRoute.Schedule -> showSchedule = true
                        else -> {
                            sparkInAttendance = route == TeacherHomeRoute.Attendance
                            destination = MainDestination.ClassSpark
                        }
                    }
                }
                MainDestination.ClassSpark -> ClassSparkScreen(model, sparkInAttendance)
                MainDestination.Tasks -> TasksScreen(model)
                MainDestination.Messages -> MessagesScreen(model)
                MainDestination.Settings -> SettingsScreen(model)
            }
        }
    }
}
