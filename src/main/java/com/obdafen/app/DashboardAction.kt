/*
 * Describes one dashboard action with its target route, texts, icon, and span for compact and
 * expanded layouts.
 */
package com.obdafen.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DashboardAction(
    val route: TeacherHomeRoute,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val compactSpan: Int = 2,
    val expandedSpan: Int = 1,
)
