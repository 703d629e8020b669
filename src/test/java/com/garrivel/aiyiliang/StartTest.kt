/*
 * Launches MainActivity with no account signed in and checks that the login screen appears with
 * both sign-in modes, 账号密码 and 手机验证码, and the 登录 button.
 */
package com.garrivel.aiyiliang

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    @Test
    fun withoutSessionOpensLogin() {
        compose.onNodeWithText("账号密码").assertIsDisplayed()
        compose.onNodeWithText("手机验证码").assertIsDisplayed()
        compose.onNodeWithText("登录").assertIsDisplayed()
    }
}
