/*
 * Exercises the 每日测评 list for doctor1 against the local ApiServer. The tests cover records grouped
 * under day headers newest first, narrowing the range through the date picker, the no-team empty
 * state, opening a record, a failed load and pull to refresh. Records are put straight into the
 * server with seed, and each test then opens the screen from 患者 and waits for a seeded row or
 * message. Tests that break requests point the api.base.url property at a path the server answers
 * with 接口不存在.
 */
package com.garrivel.aiyiliang.daily

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ScreenChecks
import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.session.SessionStore
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** 每日测评 for doctor1. Records are seeded on 王五's window (P003/W003) so doctor1's patients stay as they are. */
@RunWith(RobolectricTestRunner::class)
class DailyTest : ScreenChecks {
    override val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppRule signs doctor1 in before the activity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor1")).around(compose)

    /**
     * Read once per test instance; seeded records and date checks all use this day.
     */
    private val today = LocalDate.now()

    /** Saves a PHQ-9 record for doctor1 at [day] [time] through the stand-in, as scale/data/save would. */
    private fun seed(day: LocalDate, time: String, score: Int) = AppRule.server.saveRecord("doctor1", JsonObject().apply {
        // Each test seeds a distinct time of day, so the row text 王五 · time matches only that
        // record.
        addProperty("patientIndex", "P003"); addProperty("windowId", "W003"); addProperty("scaleId", "phq9")
        addProperty("recordedTime", "$day $time"); addProperty("totalScore", score); addProperty("resultGrade", "轻度抑郁")
        add("answers", JsonObject().apply { addProperty("scaleId", "phq9"); add("items", JsonArray()) })
    })

    /** From 患者 to 每日测评, waiting for the first load to end. */
    private fun openDaily(expect: String) {
        waitFor("每日测评")
        compose.onNodeWithText("每日测评").performClick()
        waitFor(expect)
    }

    /** Top of the day header [date] (the date chip shows the same text higher up, so the lowest node is the header). */
    private fun headerTop(date: LocalDate) =
        compose.onAllNodesWithText(date.toString()).fetchSemanticsNodes().maxOf { it.positionInRoot.y }

    /**
     * Scrolls the one scrollable list until a node with [text] is reached.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun recordsOfTwoDaysShowUnderTheirDaysNewestFirst() {
        seed(today.minusDays(1), "23:59:50", 12)
        seed(today, "23:59:59", 7)
        // The seeded score and grade are checked on the same merged row node as the title and
        // time.
        openDaily("王五 · 23:59:59")
        compose.onNode(hasText("PHQ-9 抑郁症筛查量表") and hasText("王五 · 23:59:59") and hasText("得分 7")).assertExists()
        scrollTo("王五 · 23:59:50")
        compose.onNode(hasText("PHQ-9 抑郁症筛查量表") and hasText("王五 · 23:59:50") and hasText("得分 12")).assertExists()
        // headerTop takes the lowest matching node because y grows down the screen, so today's
        // header lying higher means the newest day comes first.
        assertTrue(headerTop(today) < headerTop(today.minusDays(1)))
    }

    @Test
    fun aRangeChosenInThePickersThatExcludesTheRecordsShowsNone() {
        seed(today, "23:59:45", 3)
        openDaily("王五 · 23:59:45")
        // 结束日期 → two days ago, typed in the picker's input mode, then 确定
        compose.onNode(hasText(today.toString()) and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The picker's text field takes the date as month, day and four-digit year with no
        // separators.
        compose.onNode(hasSetTextAction()).performTextReplacement(today.minusDays(2).format(DateTimeFormatter.ofPattern("MMddyyyy")))
        compose.onNodeWithText("确定").performClick()
        // An end date two days back excludes today's record, so the empty state shows alongside
        // the new date.
        waitFor("暂无测评记录")
        compose.onNodeWithText(today.minusDays(2).toString()).assertExists()
        assertFalse(has("王五 · 23:59:45"))
    }

    @Test
    fun noTeamShowsTheEmptyStateWithoutAskingTheServer() {
        waitFor("每日测评")
        // Switches the session to noteam1 after the first screen has loaded.
        SessionStore.save(runBlocking { UserApi.loginByAccount("noteam1", "123456", "") })
        // Any request would now fail with 接口不存在
        System.setProperty("api.base.url", AppRule.server.baseUrl + "/missing")
        openDaily("当前账号未加入团队")
        compose.onNodeWithText("暂无测评记录").assertExists()
        // The 接口不存在 error never shows, so the empty state was reached without any request.
        assertFalse(has("接口不存在"))
    }

    @Test
    fun tappingARecordOpensIt() {
        seed(today, "23:59:40", 5)
        openDaily("王五 · 23:59:40")
        // The row text can match more than one node, so the first match is clicked.
        compose.onAllNodesWithText("王五 · 23:59:40").onFirst().performClick()
        waitFor("测评记录")
    }

    @Test
    fun aFailedLoadShowsItsMessage() {
        waitFor("每日测评")
        // Paths outside the API prefix are answered 404 接口不存在 by the stand-in
        System.setProperty("api.base.url", AppRule.server.baseUrl + "/missing")
        openDaily("接口不存在")
    }

    @Test
    fun pullToRefreshLoadsAgain() {
        seed(today, "23:59:35", 8)
        openDaily("王五 · 23:59:35")
        // A record seeded after the first load is not shown until the list reloads, and swiping
        // down on the scrollable list triggers that reload.
        assertFalse(has("王五 · 23:59:30"))
        seed(today, "23:59:30", 9)
        compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        waitFor("王五 · 23:59:30")
    }
}
