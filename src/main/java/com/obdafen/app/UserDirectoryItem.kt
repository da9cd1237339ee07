/*
 * Builds the item renderer for a lazy list of users. The returned lambda takes an index, reads
 * that user from items, and draws an avatar, bold name, role label, an optional school or campus
 * line and a chevron, then an indented divider. Tapping the row launches openProfile in the given
 * scope with the user's id, the callback and the model.
 */
package com.obdafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The index passed to the returned lambda must lie within items, since items[it] is read without
 * any bounds check.
 */
@Composable
internal fun UserDirectoryItem(
    items: List<MobileUser>,
    scope: CoroutineScope,
    onProfile: (MobileUser) -> Unit,
    model: AppModel
): @Composable LazyItemScope.(Int) -> Unit = {
    items[it].let { user ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The click handler cannot suspend, so openProfile runs in a coroutine
                    // launched in scope, and each tap starts its own job.
                    scope.launch {
                        openProfile(
                            userId = user.id,
                            onProfile = onProfile,
                            model = model
                        )
                    }
                }
                .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RemoteUserAvatar(user)
            // weight(1f) lets the text column take the width left over, which keeps the chevron at
            // the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    user.displayName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    roleLabel(user.role),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
                // School name is preferred over campus name; with school null and campus "North"
                // the line shows North, and with both null no line is added.
                listOfNotNull(user.schoolName, user.campusName).firstOrNull()?.let { detail ->
                    Text(
                        detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Icon(
                Icons.Default.ChevronRight,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The divider is drawn inside each item after its row, so the last user also gets one.
        HorizontalDivider(
            Modifier.padding(start = 83.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .55f)
        )
    }
}
