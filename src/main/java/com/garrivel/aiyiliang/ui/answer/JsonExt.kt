/*
 * Reads fields from Gson objects without throwing: a missing or wrong-typed key gives an empty
 * string, an empty array or null, and whole numbers print without ".0".
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.floor

/**
 * JSON null, objects and arrays all yield "" rather than their JSON text.
 */
fun JsonObject.str(key: String): String =
    get(key)?.let { if (it.isJsonPrimitive) it.asString else "" } ?: ""

fun JsonObject.array(key: String): JsonArray =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

fun JsonObject.doubleOrNull(key: String): Double? {
    val e = get(key) ?: return null
    // Only real JSON numbers pass, so a quoted "7" returns null.
    if (!e.isJsonPrimitive || !e.asJsonPrimitive.isNumber) return null
    return runCatching { e.asDouble }.getOrNull()
}

/** 整数型原样 "7"，否则 7.5 */
fun trimNum(v: Double): String =
    if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

/**
 * Both functions compile to a static trimNum(double) in the same class, so this one gets another
 * JVM name.
 */
@JvmName("trimNumOf")
fun Double.trimNum(): String = trimNum(this)
