/*
 * Serves the scale catalogue from assets/scales/meta.json and each scale's definition from
 * defs-json/<scaleId>.json. Each file is parsed on first request and then kept in memory for the
 * life of the process. meta and def are synchronized on the object, so concurrent first calls
 * parse only once. departments and search are computed from the cached meta list on every call.
 * Missing or odd fields become "" or 0, but a missing file or invalid JSON throws.
 */
package com.garrivel.aiyiliang.data.scale

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 读取 assets/scales 下的 meta.json 与 defs-json，并缓存结果。
 */
object ScaleAssets {
    /**
     * Null until the first successful meta call; it is never cleared.
     */
    private var metaCache: List<ScaleMeta>? = null

    /**
     * Keyed by scaleId and never evicted, so it grows with each distinct scale opened.
     */
    private val defCache = LinkedHashMap<String, JsonObject>()

    @Synchronized
    fun meta(context: Context): List<ScaleMeta> {
        metaCache?.let { return it }
        val obj = JsonParser.parseString(
            context.assets.open("scales/meta.json").bufferedReader().use { it.readText() }
        ).asJsonObject
        // A missing "list" array yields an empty catalogue, and that empty list is cached too.
        val arr = obj.getAsJsonArray("list") ?: JsonArray()
        val list = arr.mapNotNull { ele ->
            if (!ele.isJsonObject) return@mapNotNull null
            val o = ele.asJsonObject
            ScaleMeta(
                scaleId = readStr(o, "scaleId"),
                title = readStr(o, "title"),
                department = readStr(o, "department"),
                category = readStr(o, "category"),
                version = readInt(o, "version"),
                englishName = readStr(o, "englishName"),
                pkg = readStr(o, "pkg"),
            )
        }
        metaCache = list
        return list
    }

    /** 读取量表 JSON 定义（带缓存）。 */
    @Synchronized
    fun def(context: Context, scaleId: String): JsonObject {
        defCache[scaleId]?.let { return it }
        val root = JsonParser.parseString(
            context.assets.open("scales/defs-json/$scaleId.json").bufferedReader().use { it.readText() }
        ).asJsonObject
        // Only successful parses are cached, so a missing asset throws again on every call.
        defCache[scaleId] = root
        return root
    }

    /** 去重后的非空科室清单。 */
    fun departments(context: Context): List<String> =
        meta(context).map { it.department }.filter { it.isNotBlank() }.distinct()

    /** 按 title/englishName/scaleId 包含过滤（空白关键词返回全量）。 */
    fun search(context: Context, keyword: String): List<ScaleMeta> {
        // The keyword is trimmed and matched case-insensitively; e.g. " phq " matches a scaleId
        // containing "PHQ".
        val kw = keyword.trim()
        if (kw.isBlank()) return meta(context)
        return meta(context).filter { m ->
            m.title.contains(kw, ignoreCase = true) ||
                m.englishName.contains(kw, ignoreCase = true) ||
                m.scaleId.contains(kw, ignoreCase = true)
        }
    }

    private fun readStr(obj: JsonObject, key: String): String {
        val ele = obj.get(key) ?: return ""
        // Objects, arrays and JsonNull are not primitives, so they read as "".
        return if (ele.isJsonPrimitive) ele.asString else ""
    }

    private fun readInt(obj: JsonObject, key: String): Int {
        val ele: JsonElement = obj.get(key) ?: return 0
        if (!ele.isJsonPrimitive) return 0
        // A numeric string such as "3" reads as 3; a non-numeric value such as "v2" falls back to
        // 0.
        return runCatching { ele.asInt }.getOrDefault(0)
    }
}
