/*
 * Removes bracketed internal annotations from display strings, either a single string or every
 * string inside a Gson tree. Tree input is copied rather than edited, so the caller's original
 * JSON is left untouched.
 */
package com.garrivel.aiyiliang.data.scale

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object DisplayText {
    /**
     * Matches a full-width bracket span that contains one of the listed keywords, or exactly 【关键】
     * or 【更正】. Other bracketed text is kept.
     */
    private val INTERNAL_MARK = Regex(
        """【[^】]*(?:待确认|需需求方确认|待需求方|原文未|原文疑有|原文截断|原文简介归纳|电子化实现判断|联网核实|工程保护|按权威表处理|分值冲突提示)[^】]*】|【(?:关键|更正)】"""
    )

    fun strip(text: String?): String {
        // Null returns an empty string. Text without 【 skips the regex and is returned as is.
        if (text.isNullOrEmpty() || !text.contains('【')) return text.orEmpty()
        return INTERNAL_MARK.replace(text, "")
    }

    fun sanitize(element: JsonElement?): JsonElement? = sanitize(element, 0)

    private fun sanitize(element: JsonElement?, depth: Int): JsonElement? {
        if (element == null) return null
        // String primitives are checked before the depth limit, so a string child is still
        // stripped when its parent was below depth 12.
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return JsonPrimitive(strip(element.asString))
        }
        // From depth 12 down, arrays and objects are returned by reference, not copied, and deeper
        // strings keep their markers.
        if (depth >= 12) return element
        return when {
            element.isJsonArray -> JsonArray().also { out ->
                element.asJsonArray.forEach { out.add(sanitize(it, depth + 1)) }
            }
            element.isJsonObject -> JsonObject().also { out ->
                element.asJsonObject.entrySet().forEach { (key, value) ->
                    out.add(key, sanitize(value, depth + 1))
                }
            }
            else -> element
        }
    }
}
