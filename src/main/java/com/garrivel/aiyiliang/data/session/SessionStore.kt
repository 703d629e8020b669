/*
 * Keeps the login token and the user JSON in one private SharedPreferences file, and exposes the
 * fields screens read from that user. init must run first: until it does, every read returns empty
 * or null and every write does nothing. save and mergeUser always keep the token under its own
 * key, apart from the user JSON. Each getter parses the stored user again and takes the first
 * non-blank value from a list of fallback keys. expire wipes the file and signals collectors of
 * sessionExpired.
 */
package com.garrivel.aiyiliang.data.session

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Keeps login state in one place.
 */
object SessionStore {
    private const val PREFS = "aiyiliang_session"
    private const val KEY_TOKEN = "iv_token"
    private const val KEY_USER = "user_info"
    /**
     * Null until init(); the safe calls on it make reads return empty and writes silently skip.
     */
    private var prefs: SharedPreferences? = null

    // Emits once each time a logged-in session is expired via expire().
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    fun expire() {
        // Checking login first means repeated expire() calls emit only once per session.
        if (!isLoggedIn) return
        // Clears the whole preferences file, so both the token and the user JSON are removed.
        clear()
        // With one extra buffer slot and DROP_OLDEST, tryEmit does not fail; with no active
        // collector the signal is lost, because replay is zero.
        _sessionExpired.tryEmit(Unit)
    }

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val token: String get() = prefs?.getString(KEY_TOKEN, "").orEmpty()
    val isLoggedIn: Boolean get() = token.isNotBlank()

    fun save(data: JsonObject) {
        // Keep the token in its own key; the payload may carry it as "iv_token" or "token".
        val token = data.get(KEY_TOKEN)?.takeIf { it.isJsonPrimitive }?.asString
            ?: data.get("token")?.takeIf { it.isJsonPrimitive }?.asString
            ?: ""
        // deepCopy leaves the caller's object alone, and both token keys are dropped from the
        // stored user; a payload with no token stores "", which reads as logged out.
        prefs?.edit()?.putString(KEY_TOKEN, token)?.putString(KEY_USER, data.deepCopy().apply { remove(KEY_TOKEN); remove("token") }.toString())?.apply()
    }

    /**
     * Fills user fields from [data] without overwriting stored values with nulls or blank strings.
     */
    fun mergeUser(data: JsonObject) {
        val p = prefs ?: return
        // Starts from the stored user, or from an empty object when none is stored or it fails to
        // parse.
        val current = user() ?: JsonObject()
        for ((key, el) in data.entrySet()) {
            if (key == KEY_TOKEN || key == "token") continue
            if (el == null || el.isJsonNull) continue
            // Example: {"name":"", "phone":null, "deptId":12} changes only deptId; a nested object
            // replaces the stored one whole.
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString && el.asString.isBlank()) continue
            current.add(key, el)
        }
        val tok = data.get(KEY_TOKEN)?.takeIf { it.isJsonPrimitive }?.asString
            ?: data.get("token")?.takeIf { it.isJsonPrimitive }?.asString
            ?: ""
        // Unlike save, a missing or blank token leaves the stored token as it is.
        p.edit()
            .putString(KEY_USER, current.toString())
            .apply { if (tok.isNotBlank()) putString(KEY_TOKEN, tok) }
            .apply()
    }

    fun user(): JsonObject? = prefs?.getString(KEY_USER, null)?.let {
        // A corrupt or non-object stored value yields null instead of throwing.
        try { JsonParser.parseString(it).asJsonObject } catch (_: Exception) { null }
    }

    /** Display name: realName → name → userName → userCode → phone. */
    fun userDisplayName(): String {
        val u = user() ?: return ""
        // The first key with a non-blank primitive wins, e.g. realName "" and name "A" give "A".
        return listOf("realName", "name", "userName", "userCode", "phone").firstNotNullOfOrNull { key ->
            u.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    fun userPhone(): String {
        val u = user() ?: return ""
        return listOf("phone", "userPhone", "mobile").firstNotNullOfOrNull { key ->
            u.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    fun deptName(): String {
        val u = user() ?: return ""
        return listOf("department", "deptName", "departmentName").firstNotNullOfOrNull { key ->
            u.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    /** Role name from user.role.roleName, falling back to user.type. */
    fun userRole(): String {
        val u = user() ?: return ""
        val roleName = u.get("role")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("roleName")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        if (roleName.isNotBlank()) return roleName
        return u.get("type")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    }

    /**
     * The user belongs to a team only when user.deptId is non-blank.
     */
    fun deptId(): String {
        val u = user() ?: return ""
        val v = u.get("deptId") ?: return ""
        // A numeric deptId 12 gives "12"; an object or array gives "".
        return if (v.isJsonPrimitive) v.asString else ""
    }

    val hasTeam: Boolean get() = deptId().isNotBlank()

    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }
}
