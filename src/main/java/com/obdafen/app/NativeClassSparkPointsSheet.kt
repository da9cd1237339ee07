/*
 * Shows a point-picking panel for one student: a header with the student's name, current points
 * and a close control, a pair of cards that switch between adding and removing points, then a
 * scrolling list of categories with an optional error row at the end. The add/remove mode lives in
 * the shared addingPoints state, which the cards write and the header, empty message, category
 * rows and item keys all read. Closing works by setting selectedStudent to null. While
 * controller.saving is true, the close button and both mode cards are unavailable.
 */
package com.obdafen.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * addingPoints and selectedStudent are MutableState objects passed in from outside, so any write
 * made here is seen by their owner and triggers recomposition of every reader.
 */
internal class NativeClassSparkPointsSheet(
	private val addingPoints: MutableState<Boolean>,
	private val visibleCategories: List<NativeClassSparkCategory>,
	private val controller: NativeClassSparkController,
	private val scope: CoroutineScope,
	private val token: String,
	private val student: NativeClassSparkStudent,
	private val context: Context,
	private val haptics: HapticFeedback,
	private val selectedStudent: MutableState<NativeClassSparkStudent?>
) {
	/**
	 * Because invoke is an operator, an instance can be called like a function inside composition.
	 * Each recomposition re-reads controller.saving and controller.error.
	 */
	@Composable
	operator fun invoke() {
						Column(
							modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
							verticalArrangement = Arrangement.Top,
							horizontalAlignment = Alignment.Start
						) {
							Row(
								modifier = Modifier
									.fillMaxWidth()
									.padding(start = 22.dp, top = 8.dp, end = 10.dp, bottom = 4.dp),
								horizontalArrangement = Arrangement.Start,
								verticalAlignment = Alignment.CenterVertically
							) {
								Column(
									modifier = Modifier.weight(1f),
									verticalArrangement = Arrangement.Top,
									horizontalAlignment = Alignment.Start
								) {
									Text(
										text = "Choose points",
										style = MaterialTheme.typography.titleLarge,
										fontWeight = FontWeight.Bold
									)
									Text(
										text = "${student.name} · ${student.points} points",
										style = MaterialTheme.typography.bodyMedium,
										color = MaterialTheme.colorScheme.onSurfaceVariant
									)
								}
								// During a save, a spinner takes the Close button's place, so this
								// panel offers no way to clear the selection until the save ends.
								if (controller.saving) {
									CircularProgressIndicator(
										modifier = Modifier.size(24.dp),
										strokeWidth = 2.5.dp
									)
								} else {
									// This is the panel's only close action. It clears the
									// caller's selected student and leaves addingPoints unchanged.
									IconButton(onClick = { selectedStudent.value = null }) { Text("Close") }
								}
							}

							HorizontalDivider(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))

							Row(
								modifier = Modifier
									.fillMaxWidth()
									.padding(horizontal = 18.dp, vertical = 4.dp),
								horizontalArrangement = Arrangement.spacedBy(10.dp),
								verticalAlignment = Alignment.Top
							) {
								// Both cards write the same Boolean, and the second card's
								// selected flag is its negation, so exactly one card is marked
								// selected at any time.
								ClassSparkPointModeCard(
									title = "Add points",
									add = true,
									selected = addingPoints.value,
									enabled = !controller.saving,
									modifier = Modifier.weight(1f),
									onClick = { addingPoints.value = true }
								)
								ClassSparkPointModeCard(
									title = "Remove points",
									add = false,
									selected = !addingPoints.value,
									enabled = !controller.saving,
									modifier = Modifier.weight(1f),
									onClick = { addingPoints.value = false }
								)
							}

							// Using weight with fill = false lets the list stay as short as its
							// content but never grow past the height left in the column, so long
							// category lists scroll.
							LazyColumn(
								modifier = Modifier
									.fillMaxWidth()
									.weight(weight = 1f, fill = false)
									.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 0.dp),
								verticalArrangement = Arrangement.spacedBy(10.dp)
							) {
								item {
									// The header gets the state object rather than its value, so
									// it reads the current mode itself.
									nativeClassSparkPointsHeader(addingPoints)
								}

								// When there are no categories, a single placeholder item stands
								// in for all the category rows.
								if (visibleCategories.isEmpty()) {
									item {
										nativeClassSparkEmptyCategories(addingPoints)
									}
								} else {
									// Toggling the mode changes every key, for example category id
									// 7 goes from "add-7" to "remove-7". Compose then treats each
									// row as new and drops any state the rows remembered.
									items(
										items = visibleCategories,
										// Item keys carry the current point mode as a prefix.
										key = { category -> (if (addingPoints.value) "add" else "remove") + "-" + category.id }
									) { category ->
										nativeClassSparkCategoryItem(
											category = category,
											controller = controller,
											scope = scope,
											token = token,
											student = student,
											context = context,
											addingPoints = addingPoints,
											haptics = haptics,
											selectedStudent = selectedStudent
										)
									}
								}

								// The error row is added as the last item and only appears while
								// controller.error is non-null.
								controller.error?.let { error ->
									item {
										nativeClassSparkErrorItem(error)
									}
								}
							}
						}
	}
}
