/*
 * A smoke test that launches MainActivity directly and checks that the app's name is shown.
 */
package com.obdafen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.obdafen.stubs.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs in the constructor, before the rule launches the activity, so the app's encrypted
     * storage finds a keystore.
     */
    init { AndroidKeyStoreStub.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsAndComposes() {
        rule.onNodeWithText("ObdaFen").assertIsDisplayed()
    }
}
