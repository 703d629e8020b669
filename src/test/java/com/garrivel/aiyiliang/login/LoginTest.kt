/*
 * Drives sign-in and registration end to end through MainActivity's Compose UI, starting without a
 * stored session; AppRule.server issues SMS codes that the tests read back. Helpers find text
 * fields by position, tick the agreement box by its shape (clickable, textless, beside the
 * agreement text) and chain account or phone sign-in. Each test then checks both the screen and
 * SessionStore. field() indexes every editable node in order, so reordering or adding fields on a
 * screen shifts the indices the tests use.
 */
package com.garrivel.aiyiliang.login

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garrivel.aiyiliang.BuildConfig
import com.garrivel.aiyiliang.AppRule
import com.garrivel.aiyiliang.MainActivity
import com.garrivel.aiyiliang.data.session.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in and register from MainActivity with no stored session, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * Waits up to 30 s for any node with the text, covering both server round trips and toasts.
     */
    private fun waitFor(text: String) = compose.waitUntil(30000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The text fields of the screen shown, in order. */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** The small box without text left of the agreement text. */
    private fun tickAgreement() = compose.onNode(
        hasClickAction() and hasAnySibling(hasText("我已阅读并同意", substring = true)) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    ).performClick()

    /**
     * performTextReplacement clears the field first, so a second sign-in in the same test does not
     * append to the previous input.
     */
    private fun accountSignIn(account: String, password: String) {
        field(0).performTextReplacement(account)
        field(1).performTextReplacement(password)
        compose.onNodeWithText("登录").performClick()
    }

    /** Phone tab: 发送, read the code the stand-in issued, number + code → 登录. */
    private fun phoneSignIn(phone: String) {
        compose.onNodeWithText("手机验证码").performClick()
        field(0).performTextReplacement(phone)
        compose.onNodeWithText("发送").performClick()
        // The "60s" countdown appears only after the send succeeded, which means the server now
        // holds a code for this number.
        waitFor("60s")
        // The code field is still empty, so plain input is enough; smsCode is non-null only
        // because the send above reached the server.
        field(1).performTextInput(AppRule.server.smsCode(phone)!!)
        compose.onNodeWithText("登录").performClick()
        waitFor("患者")
    }

    @Test
    fun accountSignInNeedsAgreementAndAccountThenOpensPatients() {
        // Pressed with every field empty, the agreement message is shown ahead of the
        // empty-account check.
        compose.onNodeWithText("登录").performClick()
        waitFor("请先阅读并勾选同意用户协议和隐私政策")
        tickAgreement()
        compose.onNodeWithText("登录").performClick()
        waitFor("请输入账号")
        accountSignIn("doctor1", "123456")
        waitFor("患者")
        assertTrue(SessionStore.isLoggedIn)
        assertEquals("d1", SessionStore.deptId())
        assertEquals("王医生", SessionStore.userDisplayName())
    }

    @Test
    fun wrongPasswordAndExpiredPasswordShowTheirMessages() {
        tickAgreement()
        // Both failures happen on the same screen one after another, and neither creates a
        // session.
        accountSignIn("doctor1", "654321")
        waitFor("账号或密码错误")
        accountSignIn("expired1", "123456")
        waitFor("密码已过期，请联系管理员")
        compose.onNodeWithText("患者").assertDoesNotExist()
        assertFalse(SessionStore.isLoggedIn)
    }

    @Test
    fun twoTeamAccountPicksTeamInSheet() {
        tickAgreement()
        // doctor2 belongs to two teams, so sign-in stops at a team chooser instead of going
        // straight to "患者".
        accountSignIn("doctor2", "123456")
        waitFor("选择登录团队")
        compose.onNodeWithText("市第一医院神经内科").assertExists()
        compose.onNodeWithText("市第二医院心理科").performClick()
        waitFor("患者")
        // The picked team becomes the session's team, d2 rather than d1.
        assertEquals("d2", SessionStore.deptId())
        assertEquals("市第二医院心理科", SessionStore.deptName())
    }

    @Test
    fun phoneSignInSendsSolvedChallengeAndSignsInWithIssuedCode() {
        tickAgreement()
        compose.onNodeWithText("手机验证码").performClick()
        // Ten digits keep 发送 disabled; eleven digits enable it, even though a leading 2 is
        // rejected once it is pressed.
        field(0).performTextReplacement("1380000000")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        field(0).performTextReplacement("23800000001")
        compose.onNodeWithText("发送").assertIsEnabled().performClick()
        waitFor("请输入正确的手机号")
        phoneSignIn("13800000001")
        // The number belongs to doctor1 on the server, which is confirmed through userCode in the
        // stored user.
        assertEquals("doctor1", SessionStore.user()?.get("userCode")?.asString)
    }

    @Test
    fun registerThenNewUserSignsInByPhone() {
        val phone = "13912345678"
        compose.onNodeWithText("注册新账号").performClick()
        waitFor("创建账户")
        field(0).performTextReplacement(phone)
        compose.onNodeWithText("发送").performClick()
        waitFor("60s")
        field(1).performTextInput(AppRule.server.smsCode(phone)!!)
        field(2).performTextReplacement("孙医生")
        field(3).performTextReplacement("市第三医院")
        // An address without a dot after the @ fails the email check, and registration does not
        // proceed.
        field(4).performTextReplacement("sun@example")
        compose.onNodeWithText("注册").performClick()
        waitFor("请输入正确的邮箱")
        field(4).performTextReplacement("sun@example.com")
        compose.onNodeWithText("注册").performClick()
        // A successful registration returns to the account-and-password screen instead of signing
        // the new user in.
        waitFor("账号密码")
        assertEquals("注册成功，请使用新账号登录", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("创建账户").assertDoesNotExist()

        tickAgreement()
        phoneSignIn(phone)
        assertEquals("孙医生", SessionStore.userDisplayName())
        // The newly registered account has no team, so the stored team id is empty.
        assertEquals("", SessionStore.deptId())
    }

    @Test
    fun agreementLinksAskTheSystemToOpenTheirPages() {
        // The clickable children of the agreement text are the two links: the agreement first,
        // then the privacy policy.
        val links = compose.onAllNodes(hasClickAction() and hasParent(hasText("我已阅读并同意", substring = true)))
        // The link boxes have no size under Robolectric's text layout, so they are clicked by action
        links[0].performSemanticsAction(SemanticsActions.OnClick)
        // nextStartedActivity takes the intent that Robolectric recorded, and its data must be the
        // URL from BuildConfig.
        assertEquals(BuildConfig.AGREEMENT_URL, shadowOf(compose.activity).nextStartedActivity.dataString)
        links[1].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(BuildConfig.PRIVACY_URL, shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
