package com.garrivel.aiyiliang

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** Text lookups shared by the screen tests, run on each test class's own compose rule. */
interface ScreenChecks {
    val compose: ComposeTestRule

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5000) { has(text, substring) }
}
