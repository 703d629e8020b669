/*
 * Drives the 答题页 flows through the real app against the local ApiServer. The tests cover filling
 * and submitting the intake for a patient, a failed upload, required-answer and range blocks,
 * double-tap submission, a question hidden by an earlier answer, language switching and the
 * drawing questions. Each test reaches a scale by tapping from 患者 and waits for texts with
 * waitFor. Toasts are read through Robolectric's ShadowToast. Saved records are checked on
 * AppRule.server against a count taken before submitting, so any records the server already holds
 * do not matter.
 */
package com.garrivel.aiyiliang.answer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ScreenChecks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.Period

/**
 * 答题页 through MainActivity for doctor1: scales opened from a patient card (张三 P001/W001 born 1980-03-15,
 * 李四 P002/W002 born 1966-07-02) or from 量表库 (no patient). Only 张三's intake is saved here, as no other test
 * opens that one as unfilled.
 */
@RunWith(RobolectricTestRunner::class)
class AnswerTest : ScreenChecks {
    override val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppRule signs doctor1 in before the activity launches, so the app opens on the patient list.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor1")).around(compose)

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Each poll lets the main looper settle before reading the latest toast, so a toast posted by
     * the last tap is seen. The wait fails after five seconds.
     */
    private fun waitToast(text: String) = compose.waitUntil(5000) {
        compose.waitForIdle()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** 患者 → 李四's card → the unfilled scale [title], waiting for its intro. */
    private fun openForLiSi(title: String) {
        // Waiting for both patients to be listed ensures the session and list have loaded before
        // any tap.
        waitFor("共 2 位待随访患者")
        tap("李四")
        waitFor("汉密尔顿抑郁量表")
        tap(title)
        waitFor("开始")
    }

    /** 患者 → 李四's ＋ 新增测评 → [title] for 李四, filled or not. */
    private fun addForLiSi(title: String) {
        waitFor("共 2 位待随访患者")
        // Index 1 picks the second 新增测评 button, the one on 李四's card, so this depends on the order
        // of the cards.
        compose.onAllNodesWithText("＋ 新增测评")[1].performClick()
        waitFor("当前患者：李四")
        waitFor(title)
        tap(title)
        waitFor("开始")
    }

    /** 患者 → 量表库 → [title] without a patient. */
    private fun openFromLibrary(title: String) {
        waitFor("共 2 位待随访患者")
        tap("量表库")
        waitFor(title)
        tap(title)
        waitFor("开始")
    }

    /**
     * Targets the one editable field on the page; the lookup fails if the question shows none or
     * more than one.
     */
    private fun typeNumber(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** PHQ-9: 好几天 (score 1) on each of the nine questions, ending on the confirm page. */
    private fun answerPhq9() {
        // Each question's counter is awaited before answering, so a tap never lands on the
        // previous page.
        tap("开始")
        for (i in 1..9) {
            waitFor("第 $i / 9 题")
            tap("好几天")
            tap("下一题")
        }
        waitFor("确认提交")
    }

    @Test
    fun intakeForAPatientIsSubmittedAndTheServerKeepsTheRecord() {
        // Taking the count first keeps the check below independent of how many records the server
        // started with.
        val before = AppRule.server.savedRecords.size
        waitFor("共 2 位待随访患者")
        tap("张三")
        waitFor("汉密尔顿抑郁量表")
        tap("综合健康评估表")
        waitFor("开始")
        tap("首诊")
        tap("开始")
        waitFor("本次就诊原因")
        tap("健康体检")
        tap("下一题")
        // The expected age in whole years from the birth date, so it is one lower until the
        // birthday has passed this year.
        val age = Period.between(LocalDate.of(1980, 3, 15), LocalDate.now()).years
        waitFor("$age") // prefilled from the patient
        tap("下一题")
        waitFor("身高体重")
        compose.onNodeWithText("身高").performTextReplacement("170")
        compose.onNodeWithText("体重").performTextReplacement("65")
        tap("下一题")
        waitFor("目前是否吸烟")
        tap("否")
        tap("下一题")
        waitFor("近一个月有哪些不适？（可多选）") // 平均每天吸烟支数 skipped
        tap("睡眠差")
        tap("下一题")
        waitFor("疼痛程度（0 无痛 – 10 剧痛）")
        waitFor("0") // prefillWhen: no 身体疼痛 chosen
        tap("下一题")
        waitFor("请患者说出图中色块的颜色")
        tap("红色")
        tap("下一题")
        waitFor("日常生活能力")
        // Each of the three rows gets 需要帮助 and is scrolled into view first so that the click
        // reaches it.
        for (i in 0..2) compose.onAllNodesWithText("需要帮助")[i].performScrollTo().performClick()
        tap("下一题")
        waitFor("其他补充说明")
        tap("下一题")
        waitFor("确认提交")
        compose.onNodeWithText("已作答 8 / 9 题").assertExists() // 其他补充说明 is optional
        // Going back to the last question and forward again must lead to the confirm page once
        // more.
        tap("返回最后一题")
        waitFor("其他补充说明")
        tap("下一题")
        waitFor("确认提交")
        tap("提交")
        waitFor("测评完成")
        waitFor("结果已同步到随访记录")
        // The newest record must carry 张三's patient index and window from the card the scale was
        // opened on.
        val saved = AppRule.server.savedRecords
        assertEquals(before + 1, saved.size)
        val rec = saved.last()
        assertEquals("intake", rec.get("scaleId").asString)
        assertEquals("P001", rec.get("patientIndex").asString)
        assertEquals("W001", rec.get("windowId").asString)
        // 睡眠差 1 + 日常生活能力 3 × 需要帮助 1
        assertEquals(4, rec.get("totalScore").asInt)
        assertEquals("中风险", rec.get("resultGrade").asString)
        val items = rec.getAsJsonObject("answers").getAsJsonArray("items").map { it.asJsonObject }
        // The hidden cigarettes question leaves no item, and the saved age equals the prefilled
        // one.
        assertFalse(items.any { it.get("questionId").asString == "cigarettes" })
        assertEquals(age, items.first { it.get("questionId").asString == "age" }.getAsJsonObject("answer").get("value").asInt)
    }

    @Test
    fun failedUploadIsReportedOnTheResult() {
        openForLiSi("PHQ-9 抑郁症筛查量表")
        answerPhq9()
        val base = System.getProperty("api.base.url")
        val before = AppRule.server.savedRecords.size
        System.setProperty("api.base.url", "http://127.0.0.1:9") // nothing listens there
        // finally restores the address even if a wait fails, so the rest of the test talks to the
        // ApiServer again.
        try {
            tap("提交")
            waitFor("测评完成")
            waitFor("上报失败", substring = true)
        } finally {
            System.setProperty("api.base.url", base)
        }
        // The failed submit must leave the server's record count unchanged.
        assertEquals(before, AppRule.server.savedRecords.size)
    }

    @Test
    fun requiredQuestionBlocksNext() {
        openFromLibrary("PHQ-9 抑郁症筛查量表")
        tap("开始")
        waitFor("第 1 / 9 题")
        tap("下一题")
        // Pressing next with no answer shows the toast, and the counter stays on question 1.
        waitToast("请先完成本题")
        compose.onNodeWithText("第 1 / 9 题").assertExists()
    }

    @Test
    fun visitModeIsRequiredThenAgeIsPrefilledAndRangeChecked() {
        addForLiSi("综合健康评估表")
        tap("开始")
        // Starting the intake without a visit type is refused with a toast, and the first question
        // never appears.
        waitToast("请先选择就诊类型")
        compose.onNodeWithText("本次就诊原因").assertDoesNotExist()
        tap("首诊")
        tap("开始")
        waitFor("本次就诊原因")
        tap("新发不适")
        tap("下一题")
        waitFor("年龄")
        // prefillFrom patientAge: 李四's age from the patient window
        val age = Period.between(LocalDate.of(1966, 7, 2), LocalDate.now()).years.toString()
        waitFor(age)
        typeNumber("130")
        tap("下一题")
        // 130 exceeds the 120 limit, so the toast shows and the page stays on 年龄.
        waitToast("不能大于 120")
        compose.onNodeWithText("年龄").assertExists()
        // an edited prefilled answer stays when the question is shown again
        typeNumber("70")
        tap("下一题")
        waitFor("身高体重")
        tap("上一题")
        waitFor("年龄")
        // Gives a late prefill up to 1.5 seconds to overwrite the edit. The timeout is the
        // expected outcome and is swallowed, and the typed 70 must still be shown.
        runCatching { compose.waitUntil(1500) { has(age) } }
        compose.onNodeWithText("70").assertExists()
    }

    @Test
    fun doubleTapOnSubmitSavesOneRecord() {
        openForLiSi("PHQ-9 抑郁症筛查量表")
        answerPhq9()
        val before = AppRule.server.savedRecords.size
        // Takes the submit button's click action so it can be invoked directly, twice, with no
        // recomposition in between.
        val submit = compose.onNodeWithText("提交").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnIdle { submit(); submit() } // the second tap lands before the screen redraws
        waitFor("测评完成")
        // Allows 1.5 seconds for a second record to arrive. The timeout is expected and swallowed,
        // and exactly one new record must exist.
        runCatching { compose.waitUntil(1500) { AppRule.server.savedRecords.size > before + 1 } }
        assertEquals(before + 1, AppRule.server.savedRecords.size)
    }

    @Test
    fun hiddenQuestionIsSkippedAndItsAnswerDropped() {
        openFromLibrary("综合健康评估表")
        tap("复诊")
        tap("开始")
        waitFor("本次就诊原因")
        tap("按计划复查") // the 复诊 options
        tap("下一题")
        waitFor("年龄")
        typeNumber("60")
        tap("下一题")
        waitFor("身高体重")
        compose.onNodeWithText("身高").performTextReplacement("170")
        compose.onNodeWithText("体重").performTextReplacement("65")
        tap("下一题")
        waitFor("目前是否吸烟")
        tap("是")
        waitFor("第 4 / 10 题") // cigarettes shown once the engine has the answer
        tap("下一题")
        waitFor("平均每天吸烟支数")
        // This typed answer is what the final block checks: it must not survive hiding the
        // question.
        typeNumber("10")
        tap("上一题")
        waitFor("目前是否吸烟")
        tap("否")
        waitFor("第 4 / 9 题") // cigarettes hidden: 9 visible
        tap("下一题")
        waitFor("近一个月有哪些不适？（可多选）")
        tap("上一题")
        waitFor("目前是否吸烟")
        tap("是")
        waitFor("第 4 / 10 题") // cigarettes shown once the engine has the answer
        tap("下一题")
        waitFor("平均每天吸烟支数")
        // its answer was dropped while hidden: required again
        tap("下一题")
        waitToast("请先完成本题")
    }

    @Test
    fun languageSwitchShowsServerContentAndMissingLocaleIsReported() {
        openFromLibrary("PHQ-9 抑郁症筛查量表")
        tap("English")
        waitFor("Patient Health Questionnaire-9 (PHQ-9)")
        tap("中文")
        waitFor("PHQ-9 抑郁症筛查量表")
        assertFalse(has("Patient Health Questionnaire-9 (PHQ-9)"))
        // The back press returns to 量表库 so that the next scale can be opened.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("综合健康评估表")
        tap("综合健康评估表")
        waitFor("开始")
        tap("English")
        // The intake has no English version, so the toast shows and the Chinese title stays.
        waitToast("该语言版本暂不可用")
        compose.onNodeWithText("综合健康评估表").assertExists()
    }

    @Test
    fun nurseScoringQuestionShowsTheDrawing() {
        openFromLibrary("认知功能筛查")
        tap("开始")
        waitFor("开始患者测评")
        tap("开始患者测评")
        tap("患者已准备好，开始绘制")
        waitFor("完成")
        // one stroke across the canvas, which fills the middle of the screen
        compose.onRoot().performTouchInput { swipe(Offset(centerX - 100f, centerY), Offset(centerX + 100f, centerY + 50f), 300) }
        tap("完成")
        waitFor("已完成绘制", substring = true)
        tap("下一题")
        waitFor("认知功能（画钟测试）评分")
        // The scoring question that follows shows the drawing, found by its 绘图 description.
        compose.onNodeWithContentDescription("绘图").assertExists()
    }
}
