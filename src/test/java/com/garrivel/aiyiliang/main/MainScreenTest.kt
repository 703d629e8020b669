/*
 * Covers the "患者" home screen for doctor1, whose team has two patient windows, plus a separate
 * class for an account with no team. Tests seed records straight into AppRule.server, expand a
 * patient card to load its window's scales, and follow taps into a saved record, answering, the
 * patient's scale list and the header entries. CurrentVisit is read to confirm which patient and
 * window an answer is tied to. Failure cases point api.base.url at an unknown path, which the app
 * picks up while running, and restore it in finally so later steps reach the server again.
 */
package com.garrivel.aiyiliang.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ScreenChecks
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.LocalDate
import java.time.Period

/** 患者 screen for doctor1 (team d1: 张三 P001/W001, 李四 P002/W002). Records are seeded on 李四's intake and cog only. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ScreenChecks {
    /**
     * waitFor and has are not defined here, so they come from ScreenChecks, which works on this
     * rule.
     */
    override val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor1")).around(compose)

    /**
     * Waits up to 5 s until no node shows the text.
     */
    private fun waitGone(text: String) = compose.waitUntil(5000) { !has(text) }

    /** Waits for the list, then taps 李四's card and waits for its window's scales. */
    private fun expandLiSi() {
        // The count line appears only once the patient list has loaded, so the card tap that
        // follows hits a populated list.
        waitFor("共 2 位待随访患者")
        compose.onNodeWithText("李四").performClick()
        waitFor("汉密尔顿抑郁量表")
    }

    /** Saves a record for 李四's window through the stand-in, as scale/data/save would. */
    private fun seed(scaleId: String, score: Int, grade: String): String = AppRule.server.saveRecord("doctor1", JsonObject().apply {
        addProperty("moduleId", "M01"); addProperty("patientIndex", "P002"); addProperty("windowId", "W002")
        addProperty("scaleId", scaleId); addProperty("recordedTime", "2024-05-06 10:20:00")
        addProperty("totalScore", score); addProperty("resultGrade", grade)
        add("answers", JsonObject().apply { addProperty("scaleId", scaleId); add("items", JsonArray()) })
        add("results", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("indicatorName", "总分"); addProperty("indicatorType", "TOTAL_SCORE")
                addProperty("valueNumeric", score); addProperty("resultGrade", grade)
            })
        })
    })

    @Test
    fun listShowsOneCardPerPatientWindow() {
        waitFor("共 2 位待随访患者")
        val today = LocalDate.now()
        // Age is worked out as whole years from the seeded birth date to today, so the expected
        // card text stays correct on any run date.
        val age = Period.between(LocalDate.of(1980, 3, 15), today).years
        listOf(
            "张三", "男 · $age 岁", "患者编号 P001", "基线访视", "待随访", "计划 $today · 抑郁症随访",
            "李四", "患者编号 P002", "第4周随访", "随访中", "计划 ${today.plusDays(3)} · 抑郁症随访",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        // Each card has its own add button, so the count equals the number of patient windows.
        assertEquals(2, compose.onAllNodesWithText("＋ 新增测评").fetchSemanticsNodes().size)
    }

    @Test
    fun expandingACardLoadsItsScalesRequiredFirstAndFilledWithSummary() {
        // The record is seeded before the card is expanded, so the first scale load already sees
        // it.
        seed("intake", 7, "轻度")
        expandLiSi()
        compose.onNodeWithText("收起").assertExists()
        // phq9 is required and unfilled; intake is filled; cog/hamd17 pending.
        compose.onNodeWithText("必填").assertExists()
        compose.onNodeWithText("本窗期必填量表").assertExists()
        compose.onNodeWithText("已填 2024-05-06 10:20:00 · 得分 7 · 轻度").assertExists()
        // Comparing top edges shows that the required, unfilled PHQ-9 is placed above the filled
        // intake form.
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("PHQ-9 抑郁症筛查量表") < top("综合健康评估表"))
        assertTrue(compose.onAllNodesWithText("待填").fetchSemanticsNodes().size >= 2)
        compose.onNodeWithText("收起").performClick()
        waitGone("汉密尔顿抑郁量表")
        // After collapsing, both cards show 展开 again.
        assertEquals(2, compose.onAllNodesWithText("展开").fetchSemanticsNodes().size)
    }

    @Test
    fun failedScaleLoadShowsItsMessageAndTheNextExpandRetries() {
        waitFor("共 2 位待随访患者")
        // The base URL is saved so that finally can restore it even if an assertion fails.
        val base = System.getProperty("api.base.url")
        // A path the server does not know: it answers 接口不存在.
        System.setProperty("api.base.url", "$base/missing")
        try {
            compose.onNodeWithText("李四").performClick()
            waitFor("接口不存在")
            // A failed load leaves the card with its empty-list text alongside the error.
            compose.onNodeWithText("该窗期暂无量表").assertExists()
        } finally {
            System.setProperty("api.base.url", base)
        }
        compose.onNodeWithText("李四").performClick() // 收起
        // The second expand loads again against the restored URL, which shows the failure was not
        // kept for the card.
        compose.onNodeWithText("李四").performClick() // 展开 again: retried
        waitFor("汉密尔顿抑郁量表")
    }

    @Test
    fun pullToRefreshLoadsAgain() {
        expandLiSi()
        // Before seeding, no score of 17 is shown, so its later appearance can only come from the
        // refresh.
        assertFalse(has("得分 17", substring = true))
        seed("cog", 17, "中重度")
        // Dragging 600 px down from the top edge of the count line triggers pull-to-refresh on the
        // list.
        compose.onNodeWithText("共 2 位待随访患者").performTouchInput { swipeDown(startY = top, endY = top + 600f) }
        // The reload keeps 李四 expanded and fetches the window's scales again.
        waitFor("得分 17 · 中重度", substring = true)
    }

    @Test
    fun filledScaleOpensItsRecord() {
        seed("intake", 5, "轻度")
        expandLiSi()
        // Frames are stepped by hand so the loading text is seen before the fetched record replaces it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("综合健康评估表").performClick()
        // Steps at most 60 frames, stopping as soon as the loading text shows.
        for (i in 0 until 60) if (has("正在加载记录…")) break else compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("正在加载记录…").assertExists()
        compose.mainClock.autoAdvance = true
        waitFor("测评记录")
        compose.onNodeWithText("2024-05-06 10:20:00").assertExists()
    }

    @Test
    fun unfilledBundledScaleOpensAnsweringForThisPatient() {
        expandLiSi()
        compose.onNodeWithText("PHQ-9 抑郁症筛查量表").performClick()
        waitFor("开始")
        // The list disappearing confirms that the answering screen replaced it.
        compose.onNodeWithText("共 2 位待随访患者").assertDoesNotExist()
        assertEquals("李四", CurrentVisit.value?.patientName)
        assertEquals("W002", CurrentVisit.value?.windowId)
        compose.onNodeWithText("PHQ-9 抑郁症筛查量表").assertExists()
    }

    @Test
    fun unbundledScaleShowsNotBuiltIn() {
        expandLiSi()
        compose.onNodeWithText("汉密尔顿抑郁量表").performClick()
        waitFor("该量表暂未内置")
        compose.onNodeWithText("共 2 位待随访患者").assertExists()
        // Tapping a scale that is not built in leaves no visit set.
        assertEquals(null, CurrentVisit.value)
    }

    @Test
    fun addScaleSetsTheVisitAndOpensThePatientsScaleList() {
        waitFor("共 2 位待随访患者")
        // The first add button belongs to 张三, the first card.
        compose.onAllNodesWithText("＋ 新增测评")[0].performClick()
        waitFor("当前患者：张三")
        assertEquals("P001", CurrentVisit.value?.patientIndex)
    }

    @Test
    fun headerEntriesOpenDailyLibraryAndProfile() {
        // Back is sent through the activity's dispatcher, the same path a system back takes.
        val back = { compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        // Each pair is an entry and a text that appears only on the screen it opens; after each
        // one, back has to return to the list.
        listOf("每日测评" to "按日期查看已完成的测评记录", "量表库" to "选择量表开始测评", "我的" to "退出登录").forEach { (entry, shown) ->
            waitFor("共 2 位待随访患者")
            compose.onNodeWithText(entry).performClick()
            waitFor(shown)
            back()
        }
        waitFor("共 2 位待随访患者")
    }
}

/** An account with no team gets the empty card and no request for the patient list. */
@RunWith(RobolectricTestRunner::class)
class MainScreenNoTeamTest {
    /**
     * Collects everything written to standard output while the capture rule is active.
     */
    private val log = ByteArrayOutputStream()
    private val capture = object : ExternalResource() {
        private val out = System.out
        // Each byte goes both to the original stream and to log, with auto-flush on.
        override fun before() = System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { out.write(b); log.write(b) }
        }, true))
        // Restores the original stream so output from later tests is not captured.
        override fun after() = System.setOut(out)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("noteam1")).around(capture).around(compose)

    @Test
    fun noTeamShowsEmptyCardWithoutAskingTheServer() {
        compose.waitUntil(5000) { compose.onAllNodesWithText("暂无待随访患者").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("共", substring = true).assertDoesNotExist()
        // This relies on request paths being written to standard output: the path never appears,
        // so the patient list was never requested.
        assertFalse(log.toString(Charsets.UTF_8.name()).contains("/scale/mine/patients"))
    }
}
