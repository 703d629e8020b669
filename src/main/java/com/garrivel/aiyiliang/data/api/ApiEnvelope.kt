package com.garrivel.aiyiliang.data.api

import com.google.gson.JsonElement

/** 接口统一返回结构 */
data class ApiEnvelope(val status: Int, val msg: String, val data: JsonElement?)
