/*
 * Runs MainActivity under Robolectric with a session stored beforehand for doctor1. The checks are
 * that the app opens on "患者" instead of the login form, and that a 401 for the token clears the
 * session and leaves only the login screen. AppRule is the outer rule, so its setup runs before
 * the compose rule launches the activity.
 */
package com.garrivel.aiyiliang.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.data.session.SessionStore
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A session stored before the activity starts (doctor1, team d1). */
@RunWith(RobolectricTestRunner::class)
class LoginSessionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule("doctor1")).around(compose)

    /**
     * Polls the semantics tree for up to 30 s until any node shows the text, because screens fed
     * by network calls appear asynchronously.
     */
    private fun waitFor(text: String) = compose.waitUntil(30000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun storedSessionOpensPatients() {
        compose.onNodeWithText("患者").assertIsDisplayed()
        compose.onNodeWithText("账号密码").assertDoesNotExist()
    }

    @Test
    fun rejectedTokenClearsSessionAndReturnsToLoginWithNothingBehind() {
        waitFor("患者")
        // the server does not know this token: loading 每日测评 gets a 401
        SessionStore.mergeUser(JsonObject().apply { addProperty("token", "bogus-token") })
        compose.onNodeWithText("每日测评").performClick()
        waitFor("账号密码")
        assertEquals("登录状态已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        // The 401 handling cleared the whole session, user included, and did not just drop the
        // token.
        assertFalse(SessionStore.isLoggedIn)
        assertNull(SessionStore.user())
        compose.onNodeWithText("患者").assertDoesNotExist()
        // Back from login leaves the app instead of returning to 患者
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }
}
