package com.garrivel.aiyiliang.answer

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ui.answer.GraphQuestion
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trail-making question (graph type) drawn by hand across its canvas. */
@RunWith(RobolectricTestRunner::class)
class GraphQuestionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun nodesAfterAnEntryWithoutCoordinatesConnectInOrder() {
        // the first entry has no coordinates and is dropped; 1 (box) and 2 (circle) lie on the canvas's middle line
        val question = JsonParser.parseString(
            """{"id":"trail","type":"graph","graphic":{"part":"A","aspect":0.7762,"nodes":[{"n":1,"shape":"box"},""" +
                """{"n":1,"shape":"box","x":0.2,"y":0.5,"size":0.1},{"n":2,"shape":"circle","x":0.8,"y":0.5,"size":0.1}]}}"""
        ).asJsonObject
        // shown in place of the app's screens
        compose.runOnUiThread { compose.activity.setContent { Box(Modifier.testTag("graph")) { GraphQuestion(question, null) {} } } }
        compose.onNodeWithText("开始测验").performClick()
        // the canvas is the last part of the question, as wide as the screen
        compose.onNodeWithTag("graph").performTouchInput {
            val y = height - width / 0.7762f / 2f
            swipe(Offset(2f, y), Offset(width - 2f, y), 500)
        }
        compose.waitUntil(3000) { compose.onAllNodesWithText("已完成连线（2/2）").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun finishedTrailKeepsItsConnectionsWhenThePromptCountIsEditedLater() {
        // the answer a finished part B trail leaves behind, as the question gets it back when the user returns to it
        val question = JsonParser.parseString(
            """{"id":"trail","type":"graph","graphic":{"part":"B","nodes":[{"n":1,"shape":"box","x":0.2,"y":0.5},{"n":2,"shape":"circle","x":0.8,"y":0.5}]}}"""
        ).asJsonObject
        val saved = JsonParser.parseString(
            """{"timeUsed":5,"wrongCount":1,"liftCount":0,"promptCount":0,"connectedCount":2,"totalNodes":2,""" +
                """"arrivalTimes":[800,1600],"arrival1":2,"arrival2":2,"arrival3":2,"finishedEarly":true,"timeUp":false}"""
        )
        var sent: JsonObject? = null
        compose.runOnUiThread { compose.activity.setContent { GraphQuestion(question, saved) { sent = it.asJsonObject } } }
        compose.onNodeWithText("已完成连线（2/2）").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("1")
        compose.runOnIdle {
            assertEquals(1, sent!!.get("promptCount").asInt)
            assertEquals(2, sent!!.get("connectedCount").asInt)
            assertEquals(2, sent!!.get("arrival1").asInt)
        }
    }
}
