/*
 * Tests the "我的" profile screen for doctor2 signed in to team d1: the details shown, switching
 * teams through a sheet, deleting the account and logging out. The team row becomes clickable only
 * after the list of teams arrives, so openSheet waits for "切换 ›" before tapping it. Tests that
 * need another account replace the session through SessionStore.save with a real login before
 * opening the screen. The deletion test runs against its own ApiServer so that it can remove an
 * account.
 */
package com.garrivel.aiyiliang.profile

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.ScreenChecks
import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.stub.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 我的 for doctor2 signed in to team d1 (doctor2 is also in d2). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : ScreenChecks {
    override val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor2", "d1")).around(compose)

    private fun openProfile() {
        waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        waitFor("当前团队")
    }

    /** Opens the team sheet from the team row, once the view model knows there are several teams. */
    private fun openSheet() {
        waitFor("切换 ›")
        compose.onNode(hasText("当前团队") and hasClickAction()).performClick()
        waitFor("切换团队")
    }

    /**
     * Excludes the profile's own team row, which also contains a team name and is clickable.
     */
    private fun sheetRow(team: String) = compose.onNode(hasText(team) and hasClickAction() and !hasText("当前团队"))

    @Test
    fun showsNameRoleAndTeamFromTheSession() {
        openProfile()
        listOf("李医生", "13800000002", "主任医师", "市第一医院神经内科").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun theSheetListsBothTeamsAndPickingTheOtherSwitches() {
        // Waiting for 张三 first proves the d1 list was loaded, so its absence after the switch
        // means the list was reloaded.
        waitFor("张三")
        openProfile()
        openSheet()
        sheetRow("市第一医院神经内科").assertIsSelected()
        sheetRow("市第二医院心理科").assertIsNotSelected().performClick()
        waitFor("已切换到市第二医院心理科")
        // The sheet closes only after the switch succeeds.
        compose.waitUntil(5000) { !has("切换团队") }
        compose.onNode(hasText("当前团队") and hasText("市第二医院心理科")).assertExists()
        assertEquals("d2", SessionStore.deptId())
        compose.onNodeWithContentDescription("返回").performClick()
        // Back on the list, d2's patient 王五 replaces d1's 张三.
        waitFor("王五")
        assertFalse(has("张三"))
    }

    @Test
    fun pickingTheCurrentTeamOnlyClosesTheSheet() {
        openProfile()
        openSheet()
        sheetRow("市第一医院神经内科").performClick()
        compose.waitUntil(5000) { !has("切换团队") }
        compose.onNode(hasText("当前团队") and hasText("市第一医院神经内科")).assertExists()
        // Picking the team already in use shows no switch message, and the team is unchanged.
        assertFalse(has("已切换到市第一医院神经内科"))
        assertEquals("d1", SessionStore.deptId())
    }

    @Test
    fun oneTeamOffersNoSwitch() {
        // Replaces doctor2's session with doctor1, who has a single team, before the screen opens.
        SessionStore.save(runBlocking { UserApi.loginByAccount("doctor1", "123456", "") })
        openProfile()
        compose.onNodeWithText("王医生").assertExists()
        // give the team list (user/mydepts) time to arrive
        Thread.sleep(1000)
        compose.waitForIdle()
        assertFalse(has("切换 ›"))
        compose.onNode(hasText("当前团队") and hasClickAction()).assertDoesNotExist()
    }

    @Test
    fun deletingTheAccountEndsItOnTheServerAndReturnsToLogin() {
        // A server of its own, so the seed accounts of the shared one stay usable
        val own = ApiServer().start()
        try {
            System.setProperty("api.base.url", own.baseUrl)
            SessionStore.save(runBlocking { UserApi.loginByAccount("doctor2", "123456", "d1") })
            openProfile()
            compose.onNodeWithText("注销账号").performClick()
            waitFor("账号密码")
            assertFalse(SessionStore.isLoggedIn)
            // With the account deleted, the same login now fails on the server.
            assertTrue(runCatching { runBlocking { UserApi.loginByAccount("doctor2", "123456", "d1") } }.isFailure)
        } finally {
            own.stop()
        }
    }

    @Test
    fun aFailedDeleteOrSwitchKeepsSessionAndTeam() {
        openProfile()
        waitFor("切换 ›")
        // Paths outside the API prefix are answered 404 接口不存在 by the stand-in
        System.setProperty("api.base.url", AppRule.server.baseUrl + "/missing")
        compose.onNodeWithText("注销账号").performClick()
        waitFor("接口不存在")
        assertTrue(SessionStore.isLoggedIn)
        assertFalse(has("账号密码"))
        // Waits until the first error is gone, so the next wait sees the switch's own error
        // instead of the deletion's.
        compose.waitUntil(10000) { !has("接口不存在") }
        openSheet()
        sheetRow("市第二医院心理科").performClick()
        waitFor("接口不存在")
        // A failed switch keeps d1 both selected in the sheet and stored in the session.
        sheetRow("市第一医院神经内科").assertIsSelected()
        assertEquals("d1", SessionStore.deptId())
    }

    @Test
    fun loggingOutReturnsToLoginWithNothingBehindAndANewStartStaysThere() {
        openProfile()
        compose.onNodeWithText("退出登录").performClick()
        waitFor("账号密码")
        assertFalse(SessionStore.isLoggedIn)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
        // Closing and relaunching shows that no session survived the logout, because the app
        // starts on login.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("账号密码")
            assertFalse(has("我的"))
        }
    }
}
