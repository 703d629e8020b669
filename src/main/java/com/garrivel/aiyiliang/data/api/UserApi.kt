package com.garrivel.aiyiliang.data.api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest

object UserApi {

    private const val API = "/api/v1/webconsole"
    private const val BOT_SIGNALS =
        "{\"webdriver\":false,\"phantom\":false,\"pluginCount\":0,\"chromeOk\":true," +
            "\"canvasHash\":\"\",\"webglRenderer\":\"\",\"screenOk\":true,\"localeOk\":true," +
            "\"automationFeatures\":[],\"headlessFeatures\":[]}"

    /** 获取 PoW 挑战。 */
    private suspend fun fetchChallenge(phone: String): JsonObject {
        val data = ApiClient.data(
            "$API/user/challenge", "POST",
            mapOf("phone" to phone, "botSignals" to BOT_SIGNALS, "fingerprint" to "")
        )
        return data as? JsonObject ?: throw ApiException(msg = "获取挑战失败，请重试")
    }

    private fun ensureNotFalse(env: ApiEnvelope, fallback: String) {
        if (env.data != null && env.data.isJsonPrimitive &&
            env.data.asJsonPrimitive.isBoolean && !env.data.asBoolean
        ) {
            throw ApiException(env.status, env.msg.ifBlank { fallback })
        }
    }

    /** 发送登录验证码：取挑战 → 解题 → 带解题结果发码。 */
    suspend fun sendLoginCode(phone: String) {
        val ch = fetchChallenge(phone)
        val challengeId = ch.string("challengeId")
        val challenge = ch.string("challenge")
        val difficulty = (ch["difficulty"]?.takeIf { it.isJsonPrimitive }?.asInt) ?: 4
        if (challengeId.isBlank() || challenge.isBlank()) {
            throw ApiException(msg = "获取挑战失败，请重试")
        }
        val nonce = Pow.solve(challenge, difficulty)
        val env = ApiClient.envelope(
            "$API/user/send/logincode",
            queryParams = mapOf(
                "phone" to phone,
                "challengeId" to challengeId,
                "powNonce" to nonce,
                "botSignals" to BOT_SIGNALS,
                "fingerprint" to ""
            )
        )
        ensureNotFalse(env, "验证码发送失败")
    }

    // ---- 账号密码 ----

    suspend fun getLoginCenters(userCode: String, password: String): List<LoginCenter> =
        parseCenters(ApiClient.data(
            "$API/user/login/centers",
            queryParams = mapOf("userCode" to userCode, "password" to password.md5())
        ))

    /** 返回原始登录数据。 */
    suspend fun loginByAccount(userCode: String, password: String, deptId: String): JsonObject {
        val body = mutableMapOf<String, Any>(
            "userCode" to userCode, "password" to password.md5()
        )
        if (deptId.isNotBlank()) body["deptId"] = deptId
        val data = ApiClient.data("$API/user/login", queryParams = body)
        val obj = data as? JsonObject ?: throw ApiException(msg = "登录失败，请重试")
        if (obj["expired"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
            throw ApiException(msg = "密码已过期，请联系管理员")
        }
        return obj
    }

    // ---- 手机验证码 ----

    /** 按手机号返回关联网点（入参用 phone 而非 userPhone）。 */
    suspend fun getPhoneCenters(phone: String, code: String): List<LoginCenter> =
        parseCenters(ApiClient.data(
            "$API/user/login/phone/centers",
            queryParams = mapOf("phone" to phone, "code" to code)
        ))

    /** 返回原始登录数据。 */
    suspend fun loginByPhone(phone: String, code: String, deptId: String): JsonObject {
        val body = mutableMapOf<String, Any>("phone" to phone, "code" to code)
        if (deptId.isNotBlank()) body["deptId"] = deptId
        val data = ApiClient.data("$API/user/login/phone", queryParams = body)
        return data as? JsonObject ?: throw ApiException(msg = "登录失败，请重试")
    }

    // ---- 我的网点 ----

    suspend fun getMyDepts(): List<MyDept> {
        val data = ApiClient.data("$API/user/mydepts", method = "GET")
        val arr: JsonArray = when {
            data == null || data.isJsonNull -> null
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> data.asJsonObject["list"]?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            MyDept(
                id = o.string("id").ifBlank { o.string("deptId") },
                name = o.string("name").ifBlank { o.string("deptName") },
                district = o.string("districtName")
            )
        }.filter { it.id.isNotBlank() || it.name.isNotBlank() }
    }

    /** 切换我的网点；返回数据不是对象时给空对象。 */
    suspend fun switchDept(deptId: String): JsonObject {
        val data = ApiClient.data(
            "$API/user/switch/dept", method = "POST",
            headers = mapOf("deptId" to deptId)
        )
        return data as? JsonObject ?: JsonObject()
    }

    // ---- 注销 ----

    /** 注销账号。 */
    suspend fun deleteAccount() {
        ApiClient.data("$API/user/delete", method = "POST", json = JsonObject())
    }

    /** 注册发码：取挑战 → 解题 → 带 scene=register 发码。 */
    suspend fun sendRegisterCode(phone: String) {
        val ch = fetchChallenge(phone)
        val challengeId = ch.string("challengeId")
        val challenge = ch.string("challenge")
        val difficulty = (ch["difficulty"]?.takeIf { it.isJsonPrimitive }?.asInt) ?: 4
        if (challengeId.isBlank() || challenge.isBlank()) {
            throw ApiException(msg = "获取挑战失败，请重试")
        }
        val nonce = Pow.solve(challenge, difficulty)
        val env = ApiClient.envelope(
            "$API/user/send/registercode/check",
            queryParams = mapOf(
                "phone" to phone, "scene" to "register",
                "challengeId" to challengeId, "powNonce" to nonce,
                "botSignals" to BOT_SIGNALS, "fingerprint" to ""
            )
        )
        ensureNotFalse(env, "验证码发送失败")
    }

    /** 手机号注册。 */
    suspend fun registerPhone(
        phone: String, phoneCode: String, realName: String, employer: String, email: String
    ) {
        val body = mutableMapOf<String, Any>(
            "userPhone" to phone, "phoneCode" to phoneCode, "realName" to realName
        )
        if (employer.isNotBlank()) body["employer"] = employer
        if (email.isNotBlank()) body["email"] = email
        ApiClient.envelope("$API/user/phone/register", queryParams = body)
    }

    private fun parseCenters(data: JsonElement?): List<LoginCenter> {
        if (data == null || data.isJsonNull) return emptyList()
        val arr: JsonArray = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> {
                val o = data.asJsonObject
                (o["list"] ?: o["centers"] ?: o["depts"])
                    ?.takeIf { it.isJsonArray }?.asJsonArray
            }
            else -> null
        } ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            LoginCenter(
                deptId = o.string("deptId").ifBlank { o.string("id") },
                deptName = o.string("deptName").ifBlank { o.string("name") }
            )
        }.filter { it.deptId.isNotBlank() || it.deptName.isNotBlank() }
    }

    private fun JsonObject.string(key: String): String {
        val e = this[key] ?: return ""
        return if (e.isJsonPrimitive) e.asString else ""
    }

    /** 32 位小写 MD5。 */
    private fun String.md5(): String {
        val digest = MessageDigest.getInstance("MD5").digest(toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
