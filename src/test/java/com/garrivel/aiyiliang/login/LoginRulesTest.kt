/*
 * Checks three rules by calling production code directly under Robolectric, without driving any
 * screen. The first rule is that Pow.solve finds a nonce that passes a local SHA-256 check. The
 * second is the order in which LoginViewModel reports validation messages, read from
 * state.value.message after each action. The third is how SessionStore splits, merges and expires
 * a stored login. SessionStore is used statically, so its state carries from one step of the
 * session test to the next.
 */
package com.garrivel.aiyiliang.login

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garrivel.aiyiliang.data.api.Pow
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.ui.login.LoginTab
import com.garrivel.aiyiliang.ui.login.LoginViewModel
import com.google.gson.JsonObject
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    /**
     * Lower-case hex of the SHA-256 of the string's UTF-8 bytes, two digits per byte, so a prefix
     * of d zeros means the first d nibbles of the hash are zero.
     */
    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The stand-in's check: the hex SHA-256 of challenge + nonce starts with `difficulty` zeros. */
    @Test
    fun powNonceIsTheFirstThatPassesTheServersCheck() {
        // Each extra required zero multiplies the expected search by about 16, so difficulties 1
        // to 5 cover several prefix lengths and still run quickly.
        for (d in 1..5) {
            val challenge = "c0ffee$d"
            // The nonce is appended as decimal text to the challenge before hashing; for example,
            // a nonce of 37 for challenge "c0ffee2" would be hashed as "c0ffee237".
            val nonce = Pow.solve(challenge, d).toInt()
            val zeros = "0".repeat(d)
            assertTrue("difficulty $d", sha256Hex(challenge + nonce).startsWith(zeros))
            // Minimality is checked only up to difficulty 3, by hashing every smaller nonce,
            // because a full scan at higher difficulties would take too long.
            if (d <= 3) assertTrue((0 until nonce).none { sha256Hex(challenge + it).startsWith(zeros) })
        }
        // no difficulty from the server: 4 zeros
        assertTrue(sha256Hex("x" + Pow.solve("x", 0)).startsWith("0000"))
    }

    @Test
    fun loginViewModelChecksAgreementBeforeFieldsAndFieldsBeforeServer() {
        // A fresh view model starts with the agreement unticked, which the first assertions depend
        // on.
        val vm = LoginViewModel(ApplicationProvider.getApplicationContext<Application>())
        fun message(action: () -> Unit): String? {
            // The earlier message is consumed first, so the value read back is the one that this
            // action produced.
            vm.consumeMessage(); action(); return vm.state.value.message
        }
        vm.setUserCode("doctor1"); vm.setPassword("123456")
        // Even with a valid account and password, both sign-in actions stop at the agreement
        // message while the box is unticked.
        assertEquals("请先阅读并勾选同意用户协议和隐私政策", message(vm::loginByAccount))
        assertEquals("请先阅读并勾选同意用户协议和隐私政策", message(vm::loginByPhone))
        // a bad number is reported before the agreement when sending a code
        assertEquals("请输入正确的手机号", message(vm::sendCode))
        // setPhone keeps only digits, up to 11 of them: "138-0000-00019" becomes "13800000001",
        // and the trailing 9 is dropped.
        vm.setPhone("138-0000-00019")
        assertEquals("13800000001", vm.state.value.phone)
        // Once the number is well formed, sendCode moves on to the agreement check.
        assertEquals("请先阅读并勾选同意用户协议和隐私政策", message(vm::sendCode))

        vm.toggleAgreement()
        // Whitespace-only input counts as missing, so two spaces produce the empty-account
        // message.
        vm.setUserCode("  ")
        assertEquals("请输入账号", message(vm::loginByAccount))
        vm.setUserCode("doctor1"); vm.setPassword("")
        assertEquals("请输入密码", message(vm::loginByAccount))
        vm.setTab(LoginTab.Phone)
        // This number has eleven digits but a leading 2, so the phone check looks at more than
        // length.
        vm.setPhone("23800000001")
        assertEquals("请输入正确的手机号", message(vm::loginByPhone))
        vm.setPhone("13800000001"); vm.setCode("")
        assertEquals("请输入验证码", message(vm::loginByPhone))
        // setCode keeps only digits and caps them at six: "12a34567" gives digits "1234567", which
        // is cut to "123456".
        vm.setCode("12a34567")
        assertEquals("123456", vm.state.value.code)
        // None of these validation failures started a request, so submitting never became true.
        assertFalse(vm.state.value.submitting)
    }

    @Test
    fun sessionStoreKeepsTokenApartMergesWithoutBlanksAndExpiresOnce() = runBlocking {
        // The response carries the token under both token and iv_token, as a login response does.
        SessionStore.save(JsonObject().apply {
            addProperty("token", "t1"); addProperty("iv_token", "t1")
            addProperty("realName", "王医生"); addProperty("deptId", "d1")
        })
        assertEquals("t1", SessionStore.token)
        val user = SessionStore.user()!!
        // The token is held only in SessionStore.token; neither key is kept in the stored user.
        assertFalse(user.has("token") || user.has("iv_token"))

        SessionStore.mergeUser(JsonObject().apply {
            // Blank strings, JSON null and an empty token are ignored by the merge, so realName,
            // deptId and the token keep their old values, while the non-blank deptName is added.
            addProperty("realName", " "); add("deptId", null); addProperty("deptName", "市第二医院心理科"); addProperty("token", "")
        })
        assertEquals("t1", SessionStore.token)
        assertEquals("王医生", SessionStore.userDisplayName())
        assertEquals("d1", SessionStore.deptId())
        assertEquals("市第二医院心理科", SessionStore.deptName())
        // iv_token on its own is enough to replace the token, and it is stripped from the stored
        // user as well.
        SessionStore.mergeUser(JsonObject().apply { addProperty("iv_token", "t2") })
        assertEquals("t2", SessionStore.token)
        assertFalse(SessionStore.user()!!.has("iv_token"))

        var emitted = 0
        // UNDISPATCHED runs the collector up to its suspension right away, so it is already
        // subscribed when the first expire emits; a lazily dispatched collector could miss that
        // emission.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { SessionStore.sessionExpired.collect { emitted++ } }
        SessionStore.expire()
        // Yielding lets the collector handle the emission before the next call.
        yield()
        // Expiring again after the session is already cleared must not emit a second time, so the
        // count stays at 1.
        SessionStore.expire()
        yield()
        job.cancel()
        assertEquals(1, emitted)
        assertFalse(SessionStore.isLoggedIn)
        assertNull(SessionStore.user())
    }
}
