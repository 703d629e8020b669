/*
 * Robolectric tests drive MainActivity to the scale library screen and check its list, search,
 * department chips, stars and scale opening, and one test calls ScalesViewModel directly without
 * the UI. Most tests call openLibrary first. They then read the screen through shown(), which
 * gives visible titles, and top(), which gives vertical positions. CurrentVisit is a shared value:
 * tests set it or read it around taps to see what the screen keeps or clears. The RuleChain
 * decides the order, with AppRule set up before the compose rule launches the activity.
 */
package com.garrivel.aiyiliang.scales

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ScreenChecks
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.data.scale.VisitContext
import com.garrivel.aiyiliang.ui.scales.ScalesViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScalesTest : ScreenChecks {
    override val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule wraps around(compose), so AppRule's setup runs before the activity starts and its
     * teardown runs after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor1")).around(compose)

    /**
     * Index order is used by every assertion: 0 is phq9, 1 is intake, 2 is cog.
     */
    private val titles = listOf("PHQ-9 抑郁症筛查量表", "综合健康评估表", "认知功能筛查")

    /** 患者 → 量表库, waiting for the server's list. */
    private fun openLibrary() {
        // Waiting on the patient list text first means the tab bar exists before it is tapped.
        waitFor("待随访患者", substring = true)
        compose.onNodeWithText("量表库").performClick()
        // The third title appears only once the whole list has been drawn, so later asserts don't
        // race the load.
        waitFor("认知功能筛查")
    }

    /**
     * The result follows the order of titles, not the screen order, so positions are checked
     * separately with top().
     */
    private fun shown() = titles.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode needs exactly one editable node; replacing the text instead of typing also lets
     * search("") clear the term.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)

    /**
     * A smaller value means higher on screen, since y grows downward in root coordinates.
     */
    private fun top(title: String) = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun libraryListsServerScalesKeptToBundledWithServerCategories() {
        openLibrary()
        compose.onNodeWithText("选择量表开始测评").assertExists()
        titles.forEach { compose.onNodeWithText(it).assertExists() }
        listOf("Patient Health Questionnaire-9", "General Health Intake", "Cognitive Screening").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        listOf("精神心理科", "全科", "神经内科").forEach { compose.onNodeWithText(it).assertExists() }
        // category names from the server's categories, not the bundled meta ("认知评估")
        compose.onNodeWithText("神经认知").assertExists()
        compose.onNodeWithText("认知评估").assertDoesNotExist()
        // in the server's list but not bundled
        compose.onNodeWithText("汉密尔顿抑郁量表").assertDoesNotExist()
        // Each of these markers appears once per listed scale; the count of 3 shows hamd17 got no
        // row.
        assertEquals(3, compose.onAllNodesWithText("📝").fetchSemanticsNodes().size)
        assertEquals(3, compose.onAllNodesWithText("☆").fetchSemanticsNodes().size)
    }

    @Test
    fun withoutSessionLoadListsBundledMeta() = runBlocking {
        val vm = ScalesViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.load(useApi = false)
        // Waits past the initial loading state so that the asserts see the finished load.
        val s = vm.state.first { !it.loading }
        assertFalse(s.fromApi)
        assertNull(s.error)
        assertEquals(listOf("phq9", "intake", "cog"), s.all.map { it.scaleId })
        // These are the bundled category names; the server-backed UI shows "神经认知" for cog instead.
        assertEquals(listOf("精神心理", "综合评估", "认知评估"), s.all.map { it.category })
        assertEquals(listOf("Patient Health Questionnaire-9", "General Health Intake", "Cognitive Screening"), s.all.map { it.englishName })
        assertEquals(listOf("精神心理科" to 1, "全科" to 1, "神经内科" to 1), s.departments)
    }

    @Test
    fun searchFiltersByTitleEnglishNameDepartmentAndId() {
        openLibrary()
        search("抑郁")
        assertEquals(listOf(titles[0]), shown())
        // Lower-case "general" matches "General Health Intake", which shows the search ignores
        // case.
        search("general")
        assertEquals(listOf(titles[1]), shown())
        search("神经内科")
        assertEquals(listOf(titles[2]), shown())
        // only the id holds "phq9" (the title reads PHQ-9)
        search("phq9")
        assertEquals(listOf(titles[0]), shown())
        search("xyz")
        assertEquals(emptyList<String>(), shown())
        compose.onNodeWithText("没有找到匹配的量表").assertExists()
        search("")
        assertEquals(titles, shown())
        compose.onNodeWithText("没有找到匹配的量表").assertDoesNotExist()
    }

    @Test
    fun departmentChipFiltersAndSecondTapClears() {
        openLibrary()
        search("xyz")
        // The chip label is the department name plus its count. Tapping it while "xyz" has emptied
        // the list still shows cog.
        compose.onNodeWithText("神经内科 1").performClick()
        // the chip also clears the search term
        assertEquals(listOf(titles[2]), shown())
        compose.onNodeWithText("神经内科 1").performClick()
        assertEquals(titles, shown())
    }

    @Test
    fun starMovesScaleToTopAndSurvivesNewActivity() {
        openLibrary()
        // Before starring, cog sits below phq9 in the list.
        assertTrue(top(titles[2]) > top(titles[0]))
        // The content description is "收藏 " plus the title; after the tap it reads "取消收藏 …", as
        // used below.
        compose.onNodeWithContentDescription("收藏 认知功能筛查").performClick()
        compose.waitForIdle()
        assertTrue(top(titles[2]) < top(titles[0]) && top(titles[2]) < top(titles[1]))

        // a new activity, new view models: the star comes back from storage
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            openLibrary()
            compose.onNodeWithContentDescription("取消收藏 认知功能筛查").assertExists()
            assertTrue(top(titles[2]) < top(titles[0]) && top(titles[2]) < top(titles[1]))
            compose.onNodeWithContentDescription("取消收藏 认知功能筛查").performClick()
            compose.waitForIdle()
            assertTrue(top(titles[2]) > top(titles[0]))
        }
    }

    @Test
    fun openingFromLibraryShowsIntroWithoutPatient() {
        openLibrary()
        // a visit left over from earlier must not be attached to a library preview
        CurrentVisit.value = VisitContext("P001", "张三", "45", "男", "1980-03-15", "", "M01", "W001", "基线访视")
        compose.onNodeWithText(titles[0]).performClick()
        waitFor("开始")
        compose.onNodeWithText(titles[0]).assertExists()
        compose.onNodeWithText("在过去两周里", substring = true).assertExists()
        assertNull(CurrentVisit.value)
    }

    @Test
    fun patientListNamesPatientAndKeepsVisit() {
        waitFor("待随访患者", substring = true)
        // Index 0 takes the first patient row's button; the assertions expect that row to be 张三.
        compose.onAllNodesWithText("＋ 新增测评")[0].performClick()
        waitFor("认知功能筛查")
        compose.onNodeWithText("当前患者：张三").assertExists()
        compose.onNodeWithText(titles[2]).performClick()
        waitFor("开始")
        compose.onNodeWithText(titles[2]).assertExists()
        assertEquals("张三", CurrentVisit.value?.patientName)
    }

    @Test
    fun failedLoadShowsItsMessage() {
        waitFor("待随访患者", substring = true)
        // the server goes away after the patients loaded
        System.setProperty("api.base.url", "http://127.0.0.1:1")
        // The expected text comes from the same failing call, so the test doesn't hard-code the
        // error message; !! fails the test if no exception is thrown.
        val msg = runBlocking { runCatching { ScaleApi.getScaleList() }.exceptionOrNull()!!.message!! }
        compose.onNodeWithText("量表库").performClick()
        waitFor(msg)
        // While the error is shown, the empty-search message must not appear as well.
        compose.onNodeWithText("没有找到匹配的量表").assertDoesNotExist()
    }
}
