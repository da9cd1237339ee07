/*
 * UI tests of the Tasks tab for a sample teacher: the assigned and created views, changing one's
 * own status, and editing and reassigning a task. They also check the server's refusal when
 * someone other than the creator edits a task.
 */
package com.obdafen.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h2000dp")
class TasksTest : AppTest() {
    private fun openTasks() {
        signInAs("ann")
        app.click("Tasks")
        app.waitFor("Fire drill checklist")
    }

    private fun editTitle(title: String) {
        // Replaces the whole Title text, then saves. After a successful save the list refresh
        // shows the new title.
        compose.onNodeWithText("Title").performTextReplacement(title)
        app.click("Save changes")
    }

    @Test fun assignedAndCreatedViews() {
        openTasks()
        app.click("Created by me")
        app.waitFor("Order art supplies")
        // The assigned task must not appear in the created view.
        assertEquals(0, app.count("Fire drill checklist"))
    }

    @Test fun myStatusMovesToInProgressThenDelayedWithAReason() {
        openTasks()
        app.click("Fire drill checklist")
        app.click("in progress")
        app.click("Update my status")
        app.click("Back")
        app.waitFor("My status: in progress")
        app.click("Fire drill checklist")
        app.click("delayed")
        app.type("Delay reason", "Waiting for keys")
        app.click("Update my status")
        app.click("Back")
        app.waitFor("My status: delayed (Waiting for keys)")
    }

    @Test fun creatorEditsTheTaskAndSetsTwoAssignees() {
        openTasks()
        app.click("Created by me")
        app.click("Order art supplies")
        editTitle("Order craft supplies")
        app.waitFor("Order craft supplies")
        app.click("Choose assignees")
        // Rows are labelled with name and role; each click toggles one person. The saved names are
        // listed in the order they were chosen.
        app.click("Cara Duval · Staff")
        app.click("Eli Novak · Staff")
        app.click("Save assignees")
        app.waitFor("Assignees: Cara Duval, Eli Novak")
    }

    @Test fun editOfSomeoneElsesTaskShowsTheRefusal() {
        openTasks()
        app.click("Fire drill checklist")
        editTitle("Fire drill")
        app.waitFor("Only the task's creator can change it.")
    }
}
