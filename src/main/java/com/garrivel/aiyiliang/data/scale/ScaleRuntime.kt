/*
 * Runs questionnaire-scale logic inside an embedded QuickJS interpreter held by one shared object.
 * Each public call first makes sure engine.js and the requested scale's definition script are
 * loaded. It then evaluates a call on the script-side scaleRuntime object, with every argument
 * JSON-quoted by Gson, and returns the string that comes back or a fixed fallback. The interpreter
 * and the set of loaded ids are shared state guarded by the object's monitor. close() drops them
 * so the next call rebuilds everything from assets, and calls that fail with a stack-overflow
 * message get one retry on a fresh interpreter.
 */
package com.garrivel.aiyiliang.data.scale

import android.content.Context
import app.cash.quickjs.QuickJs
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * QuickJS 量表运行时（单例）。
 *
 * 加载 App 内 assets 的 scales/engine.js + scales/defs/<id>.js，
 * 通过 evaluate 调用 scaleRuntime.* API，返回 JSON 字符串。
 * 管理加载的量表定义集合：加载过的不再重复 evaluate，但允许 close 后重建。
 */
object ScaleRuntime {

    /**
     * Null until the first ensureEngine and again after close; public methods read it only after
     * ensureDef has run.
     */
    private var js: QuickJs? = null
    private val gson = Gson()

    /** 已加载的量表定义 ID 集合 */
    private val loadedDefs = mutableSetOf<String>()
    /** engine.js 编译后的字节码 */
    private var engineBytecode: ByteArray? = null

    /** 确保 QuickJS 实例已就绪（加载 engine.js） */
    @Synchronized
    private fun ensureEngine(context: Context) {
        // A non-null interpreter means engine.js has already run, so it is compiled and executed
        // at most once per interpreter lifetime.
        if (js != null) return
        val rt = QuickJs.create()
        val src = context.assets
            .open("scales/engine.js").bufferedReader().use { it.readText() }
        // 编译后执行并缓存字节码
        val bc = rt.compile(src, "engine.js")
        rt.execute(bc)
        engineBytecode = bc
        // Assigned last, so if compile or execute throws, js stays null and the next call starts
        // over with a new interpreter.
        js = rt
    }

    /** 确保指定量表定义已加载 */
    @Synchronized
    private fun ensureDef(context: Context, scaleId: String) {
        ensureEngine(context)
        if (scaleId in loadedDefs) return
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        // 检查 runtime 中是否已存在该定义
        val exists = rt.evaluate("scaleRuntime.hasDef(${gson.toJson(scaleId)})")
        // Only a Boolean true counts; null or any other value falls through to loading the asset.
        if (exists == true) {
            loadedDefs.add(scaleId)
            return
        }
        val src = context.assets
            .open("scales/defs/$scaleId.js").bufferedReader().use { it.readText() }
        rt.evaluate(src, "$scaleId.js")
        loadedDefs.add(scaleId)
    }

    /** 执行可能触发栈溢出的操作，栈溢出时重建 runtime 重试一次 */
    private fun <T> withRetry(block: () -> T): T {
        return try {
            block()
        } catch (e: Exception) {
            // Exceptions whose message lacks "stack overflow" (any case) are rethrown unchanged.
            if (!(e.message ?: "").contains("stack overflow", ignoreCase = true)) throw e
            // StackOverflow：重建 QuickJS 实例后重试
            close()
            block()
        }
    }

    /** 校验作答，返回 JSON */
    @Synchronized
    fun validate(context: Context, scaleId: String, answersJson: String): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        // answersJson is encoded again as a JS string literal, so the script receives the raw JSON
        // text and must parse it itself.
        val result = rt.evaluate(
            "scaleRuntime.validateJSON(${gson.toJson(scaleId)},${gson.toJson(answersJson)})",
            "validate.js"
        )
        // Any non-string result becomes an exception rather than a fallback value.
        result as? String ?: throw IllegalStateException("校验失败")
    }

    /** 计分，返回结果 JSON */
    @Synchronized
    fun score(context: Context, scaleId: String, answersJson: String, optsJson: String = "{}"): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.scoreJSON(${gson.toJson(scaleId)},${gson.toJson(answersJson)},${gson.toJson(optsJson)})",
            "score.js"
        )
        result as? String ?: throw IllegalStateException("计分失败")
    }

    /** 生成存档 JSON */
    @Synchronized
    fun buildArchive(context: Context, scaleId: String, answersJson: String, optsJson: String = "{}"): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.buildArchiveJSON(${gson.toJson(scaleId)},${gson.toJson(answersJson)},${gson.toJson(optsJson)})",
            "archive.js"
        )
        result as? String ?: throw IllegalStateException("存档生成失败")
    }

    /** 作答规则计算，返回 JSON */
    @Synchronized
    fun prepare(context: Context, scaleId: String, answersJson: String): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.prepareJSON(${gson.toJson(scaleId)},${gson.toJson(answersJson)})",
            "prepare.js"
        )
        result as? String ?: throw IllegalStateException("作答规则计算失败")
    }

    /** 预填计算，返回 JSON */
    @Synchronized
    fun prefill(context: Context, scaleId: String, questionId: String, contextJson: String): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.prefillJSON(${gson.toJson(scaleId)},${gson.toJson(questionId)},${gson.toJson(contextJson)})",
            "prefill.js"
        )
        result as? String ?: throw IllegalStateException("预填计算失败")
    }

    /** 题目是否已作答 */
    @Synchronized
    fun isAnswered(context: Context, scaleId: String, questionId: String, answersJson: String): Boolean = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.answeredJSON(${gson.toJson(scaleId)},${gson.toJson(questionId)},${gson.toJson(answersJson)})",
            "answered.js"
        ) as? String ?: return@withRetry false
        // Returns false when the result is not a string, is not a JSON object, or lacks the field;
        // e.g. {"answered":true} yields true.
        runCatching {
            gson.fromJson(result, JsonObject::class.java)
                .get("answered")?.asBoolean ?: false
        }.getOrDefault(false)
    }

    /** 题目是否必填 */
    @Synchronized
    fun isRequired(context: Context, scaleId: String, questionId: String, answersJson: String): Boolean = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.requiredJSON(${gson.toJson(scaleId)},${gson.toJson(questionId)},${gson.toJson(answersJson)})",
            "required.js"
        ) as? String ?: return@withRetry false
        // Same fallbacks as isAnswered: anything other than a readable "required" boolean yields
        // false.
        runCatching {
            gson.fromJson(result, JsonObject::class.java)
                .get("required")?.asBoolean ?: false
        }.getOrDefault(false)
    }

    /** 数值题取值范围 JSON，无结果时为 {} */
    @Synchronized
    fun numberRange(context: Context, scaleId: String, questionId: String, answersJson: String): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.numberRangeJSON(${gson.toJson(scaleId)},${gson.toJson(questionId)},${gson.toJson(answersJson)})",
            "range.js"
        )
        // Callers receive an empty JSON object rather than null when the script returns no string.
        result as? String ?: "{}"
    }

    /** 题目选项 JSON，无结果时为 null */
    @Synchronized
    fun options(context: Context, scaleId: String, questionId: String, visitModeJson: String): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val result = rt.evaluate(
            "scaleRuntime.optionsJSON(${gson.toJson(scaleId)},${gson.toJson(questionId)},${gson.toJson(visitModeJson)})",
            "options.js"
        )
        // The fallback is the JSON text null, not a Kotlin null.
        result as? String ?: "null"
    }

    /**
     * 将远端内容定义应用到量表定义。
     * 返回 JSON；无结果时为 { applied: false, reason: "invalid-content" }
     */
    @Synchronized
    fun applyRemoteDef(
        context: Context,
        scaleId: String,
        contentJson: String,
        scoringVersion: String,
        scoringPackRequired: Boolean,
    ): String = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: throw IllegalStateException("QuickJS 未初始化")
        val escaped = gson.toJson(contentJson)
        val result = rt.evaluate(
            "scaleRuntime.applyRemoteDefJSON(${gson.toJson(scaleId)},$escaped,${gson.toJson(scoringVersion)},${scoringPackRequired})",
            "locale.js"
        )
        // The fallback has the same shape as a normal result, so callers can always read
        // "applied".
        result as? String ?: """{"applied":false,"reason":"invalid-content"}"""
    }

    /** 恢复本地默认量表定义 */
    @Synchronized
    fun resetLocalDef(context: Context, scaleId: String): Unit = withRetry {
        ensureDef(context, scaleId)
        val rt = js ?: return@withRetry
        // The script's return value is ignored; failures surface only as exceptions.
        rt.evaluate(
            "scaleRuntime.resetLocalDefJSON(${gson.toJson(scaleId)})",
            "locale-reset.js"
        )
    }

    /**
     * Also called from withRetry while the monitor is already held, which works because the
     * monitor is reentrant. Whatever applyRemoteDef changed inside the old interpreter is lost,
     * since definitions reload from assets.
     */
    @Synchronized
    fun close() {
        js?.close()
        js = null
        engineBytecode = null
        loadedDefs.clear()
    }
}
