/*
 * Covers the result page shown right after submitting a scale and the saved-record page opened
 * from 每日测评, both for doctor1. answerPhq9 gives a fixed set of answers that totals 5. It is
 * reached either through a patient card, which saves a record to the server, or through 量表库 as a
 * preview, which saves nothing. Record tests seed the server directly, including an archive built
 * by ScaleRuntime.buildArchive, and step frames by hand to catch the loading text. ResultHolder is
 * cleared before each test so that no earlier result carries over.
 */
package com.garrivel.aiyiliang.result

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ScreenChecks
import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.scale.ScaleRuntime
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.ui.answer.ResultHolder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** 结果页 (fresh result after a submit) and 测评记录 (a saved record), for doctor1 (team d1). */
@RunWith(RobolectricTestRunner::class)
class ResultTest : ScreenChecks {
    override val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor1")).around(compose)

    @Before
    fun reset() { ResultHolder.value = null }

    /**
     * Scrolls the first node containing the text into view, because the lower parts of these pages
     * start off screen.
     */
    private fun scrollTo(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performScrollTo()

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** From the intro: 开始, q1 一半以上的天数 (2), q2 几乎每天 (3), the rest 完全不会 (total 5, 轻度抑郁), 提交. */
    private fun answerPhq9() {
        waitFor("开始")
        compose.onNodeWithText("开始").performClick()
        for (i in 1..9) {
            waitFor("第 $i / 9 题")
            // Scores are 2 for q1, 3 for q2 and 0 for the other seven, so 2 + 3 + 7 × 0 = 5, which
            // falls in the 轻度抑郁 range.
            compose.onNodeWithText(if (i == 1) "一半以上的天数" else if (i == 2) "几乎每天" else "完全不会").performClick()
            compose.onNodeWithText("下一题").performClick()
        }
        waitFor("确认提交")
        compose.onNodeWithText("提交").performClick()
        waitFor("测评完成")
    }

    /** A preview: 量表库 → PHQ-9 → answered, no patient attached. */
    private fun answerPreview() {
        waitFor("量表库")
        compose.onNodeWithText("量表库").performClick()
        waitFor("PHQ-9 抑郁症筛查量表")
        compose.onNodeWithText("PHQ-9 抑郁症筛查量表").performClick()
        answerPhq9()
    }

    private fun colorOf(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the laid-out text of the last node with exactly
        // this text, and the colour is read from its style as drawn.
        compose.onAllNodesWithText(text).onLast().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style.color
    }

    @Test
    fun freshResultForAPatientShowsTotalDimensionAdvicesAndSyncedNote() {
        waitFor("共 2 位待随访患者")
        compose.onNodeWithText("张三").performClick()
        waitFor("PHQ-9 抑郁症筛查量表")
        compose.onNodeWithText("PHQ-9 抑郁症筛查量表").performClick()
        answerPhq9()
        listOf("PHQ-9 抑郁症筛查量表", "患者：张三", "无抑郁 (0-4)", "重度抑郁 (20-27)", "轻度抑郁 ⓘ").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The total block and the one dimension card both show 总分 · 5; the total's level takes the range colour.
        assertEquals(2, compose.onAllNodesWithText("总分").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("5").fetchSemanticsNodes().size)
        // The level text must carry the exact colour value of its range.
        assertEquals(Color(0xFFA3C93A), colorOf("轻度抑郁"))
        scrollTo("结果已同步到随访记录")
        listOf("说明", "自杀风险", "第 9 题得分 ≥1 时，应进一步评估自杀风险。").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
        // The submit saved a record for 张三 with the same total of 5.
        val saved = AppRule.server.savedRecords.last()
        assertEquals("P001", saved.get("patientIndex").asString)
        assertEquals(5, saved.get("totalScore").asInt)
        // Back leaves the result for 患者, not for the answered questions.
        back()
        waitFor("共 2 位待随访患者")
        assertFalse(has("确认提交") || has("第 9 / 9 题"))
    }

    @Test
    fun previewShowsThePreviewNoteAndDoneLandsOnPatients() {
        val before = AppRule.server.savedRecords.size
        answerPreview()
        assertFalse(has("患者：", substring = true))
        scrollTo("本次为量表预览作答，未关联患者随访记录")
        // A preview saves nothing, so the record count is unchanged.
        assertEquals(before, AppRule.server.savedRecords.size)
        compose.onNodeWithText("完成").performClick()
        waitFor("共 2 位待随访患者")
    }

    @Test
    fun levelBubbleOpensItsConclusion() {
        answerPreview()
        compose.onNodeWithText("轻度抑郁 ⓘ").performClick()
        waitFor("提示")
        compose.onNodeWithText("可能存在轻度抑郁，建议观察并随访复评。").assertExists()
        compose.onNodeWithText("好的").performClick()
        compose.waitUntil(5000) { !has("提示") }
    }

    @Test
    fun savedRecordShowsMetaRowsDimensionsAndFoldingAnswerDetails() {
        // The archive is built by the app's engine from intake answers, the adl matrix with its header fields.
        val ctx = compose.activity.applicationContext
        // Intake answers: a visit reason plus an adl matrix with header fields and a single row,
        // eat, scored 1.
        val answers = """{"visitReason":"checkup","adl":{"header":{"assessor":"李护士","assessDate":"2024-05-06"},"rows":[{"rowId":"eat","score":1}]}}"""
        val archive = JsonParser.parseString(ScaleRuntime.buildArchive(ctx, "intake", answers, """{"visitMode":"first"}""")).asJsonObject
        // Today's date with a late time puts the record on today's 每日测评 and gives it a label
        // unique to this test.
        val time = "${LocalDate.now()} 23:58:10"
        AppRule.server.saveRecord("doctor1", JsonObject().apply {
            // On the server P003 is the patient 王五, which is the name the list and the record
            // show.
            addProperty("patientIndex", "P003"); addProperty("windowId", "W003"); addProperty("scaleId", "intake")
            addProperty("recordedTime", time); addProperty("conclusion", "建议三个月后复评")
            add("answers", archive)
            add("results", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("indicatorName", "日常生活能力"); addProperty("valueNumeric", 1); addProperty("resultGrade", "轻度依赖")
                    // minValue and maxValue produce the "(0-6)" range shown next to the grade.
                    addProperty("minValue", 0); addProperty("maxValue", 6); addProperty("conclusion", "需部分协助")
                })
            })
        })
        waitFor("每日测评")
        compose.onNodeWithText("每日测评").performClick()
        waitFor("王五 · 23:58:10")
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("王五 · 23:58:10").onFirst().performClick()
        // Steps at most 60 frames, stopping once the loading text shows, so it is caught before
        // the record replaces it.
        for (i in 0 until 60) if (has("正在加载记录…")) break else compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("正在加载记录…").assertExists()
        compose.mainClock.autoAdvance = true
        waitFor("测评记录")
        listOf("综合健康评估表", "患者：王五", "完成时间", time, "记录人", "王医生", "结论", "建议三个月后复评",
            "日常生活能力", "轻度依赖 ⓘ", "轻度依赖 (0-6)").forEach { assertTrue(it, has(it)) }
        scrollTo("答题明细")
        // Answer details start folded, so the answer text is hidden until 展开 is tapped.
        assertFalse(has("健康体检"))
        compose.onNodeWithText("展开 ▼").performClick()
        scrollTo("基本·进食 记录：需要帮助　评分：1")
        listOf("本次就诊原因", "健康体检", "评估人：李护士　评估日期：2024-05-06", "基本·进食 记录：需要帮助　评分：1").forEach {
            compose.onNodeWithText(it, substring = true).assertExists()
        }
        compose.onNodeWithText("收起 ▲").performClick()
        assertFalse(has("健康体检"))
        scrollTo("返回")
        compose.onNodeWithText("返回").performClick()
        waitFor("王五 · 23:58:10")
    }

    @Test
    fun aRecordTheServerLacksShowsItsError() {
        AppRule.server.saveRecord("doctor1", JsonObject().apply {
            addProperty("patientIndex", "P001"); addProperty("windowId", "W001"); addProperty("scaleId", "hamd17")
            addProperty("recordedTime", "${LocalDate.now()} 23:58:05")
            add("answers", JsonObject().apply { addProperty("scaleId", "hamd17"); add("items", JsonArray()) })
        })
        waitFor("每日测评")
        compose.onNodeWithText("每日测评").performClick()
        waitFor("张三 · 23:58:05")
        // Now signed in as doctor2 in team d2: the server holds no such record for them.
        SessionStore.save(runBlocking { UserApi.loginByAccount("doctor2", "123456", "d2") })
        compose.onAllNodesWithText("张三 · 23:58:05").onFirst().performClick()
        waitFor("记录不存在")
        // The error page still offers 返回 and never shows the record title.
        assertTrue(has("返回"))
        assertFalse(has("测评记录"))
    }
}
