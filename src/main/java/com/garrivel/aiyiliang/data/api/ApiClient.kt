/*
 * Sends one HTTP request to the configured base URL plus a path and unwraps the server's JSON
 * envelope. envelope builds the URL and headers, adds the session token, encodes a POST body as
 * JSON or form, then parses the reply and throws ApiException unless its status is 200. A 401 for
 * the token that was sent expires the session on the main thread first. data is a shorthand that
 * returns only the data field.
 */
package com.garrivel.aiyiliang.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.garrivel.aiyiliang.BuildConfig
import com.garrivel.aiyiliang.data.session.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 统一的网络客户端：默认 HTTP POST，带 iv_token 请求头，解析 {status,msg,data} */
object ApiClient {
    /**
     * One OkHttpClient shared by every call, with a 20 s connect timeout and 30 s read and write
     * timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private const val LOG_TAG = "AYLB"

    private val SENSITIVE_KEYS = setOf("password", "iv_token", "token", "phonecode")

    /**
     * Masks the quoted string value of each sensitive key, ignoring case, so "Password":"abc"
     * becomes "Password":"***"; numeric values are not matched.
     */
    private fun redactJson(text: String): String = SENSITIVE_KEYS.fold(text) { acc, key ->
        acc.replace(Regex("""(?i)("$key"\s*:\s*")([^"]*)(")"""), "$1***$3")
    }

    /**
     * Joins entries as key=value with & and writes *** for any key whose lowercase form is in
     * SENSITIVE_KEYS.
     */
    private fun redactForm(form: Map<String, String>): String = form.entries.joinToString("&") { (key, value) ->
        "$key=${if (key.lowercase() in SENSITIVE_KEYS) "***" else value}"
    }

    private const val LOG_CHUNK = 1000

    private fun logRequest(method: String, url: String, body: String?) {
    }

    private fun logResponse(code: Int, status: Int, msg: String, body: String) {
    }

    suspend fun envelope(
        path: String,
        method: String = "POST",
        form: Map<String, String>? = null,
        json: JsonObject? = null,
        queryParams: Map<String, Any>? = null,
        headers: Map<String, String>? = null
    ): ApiEnvelope = withContext(Dispatchers.IO) {
        // Tests and the start command point the client at the stand-in server through -Dapi.base.url.
        val base = (System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL).trimEnd('/')
        // toHttpUrl throws IllegalArgumentException when base plus path is not a valid http or
        // https URL; query values are added with toString and URL-encoded.
        val httpUrl = (base + path).toHttpUrl().newBuilder().apply {
            queryParams?.forEach { (k, v) -> addQueryParameter(k, v.toString()) }
        }.build()
        val reqBuilder = Request.Builder().url(httpUrl)
        headers?.forEach { (k, v) -> reqBuilder.header(k, v) }
        val tokenSent = SessionStore.token
        // header replaces any iv_token the caller passed, so a non-blank session token always
        // wins.
        if (tokenSent.isNotBlank()) reqBuilder.header("iv_token", tokenSent)
        val upperMethod = method.uppercase()
        val logBody = when (upperMethod) {
            "POST" -> when {
                json != null -> redactJson(json.toString())
                form != null -> redactForm(form)
                else -> null
            }
            else -> null
        }
        logRequest(method, httpUrl.toString(), logBody)
        when (upperMethod) {
            "GET" -> reqBuilder.get()
            "POST" -> {
                val body = when {
                    // JSON takes precedence when both json and form are given; with neither, an
                    // empty form body is posted.
                    json != null -> json.toString().toRequestBody(jsonMediaType)
                    else -> FormBody.Builder().apply {
                        form?.forEach { (k, v) -> add(k, v) }
                    }.build()
                }
                reqBuilder.post(body)
            }
            else -> throw IllegalArgumentException("不支持的请求方法: $method")
        }

        // execute blocks the thread, which is why the whole call runs on Dispatchers.IO; use
        // closes the response.
        client.newCall(reqBuilder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty body or a non-object such as a JSON array gives null here and becomes an
            // ApiException with the HTTP code.
            val parsed = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            if (parsed == null) {
                logResponse(resp.code, -1, "响应不是 JSON", text)
                throw ApiException(resp.code, "服务返回异常（HTTP ${resp.code}）")
            }
            // A missing or non-primitive status falls back to the HTTP code, so {"data":1} with
            // HTTP 200 counts as success.
            val status = parsed.get("status")?.takeIf { it.isJsonPrimitive }?.asInt ?: resp.code
            val msg = parsed.get("msg")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            val data = parsed.get("data")
            logResponse(resp.code, status, msg, text)
            // Only expires the session if the token is unchanged since sending, so a late 401
            // cannot end a newer login. Expired on the main thread, where its collector toasts and
            // navigates.
            if (status == 401 && tokenSent.isNotBlank() && SessionStore.token == tokenSent) {
                withContext(Dispatchers.Main) { SessionStore.expire() }
            }
            // HTTP 500 carrying {"status":200} still passes; a blank msg is replaced by a message
            // naming the status.
            if (status != 200) throw ApiException(status, msg.ifBlank { "请求失败（$status）" })
            if (!resp.isSuccessful && parsed.get("status") == null) {
                throw ApiException(resp.code, msg.ifBlank { "网络请求失败（HTTP ${resp.code}）" })
            }
            ApiEnvelope(status, msg, data)
        }
    }

    /**
     * Returns only the data element, which is null when the reply has no data field.
     */
    suspend fun data(
        path: String,
        method: String = "POST",
        form: Map<String, String>? = null,
        json: JsonObject? = null,
        queryParams: Map<String, Any>? = null,
        headers: Map<String, String>? = null
    ): JsonElement? = envelope(path, method, form, json, queryParams, headers).data
}
