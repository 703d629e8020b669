package com.garrivel.aiyiliang.ui.answer

/** 禁用选项解析结果 */
internal data class DisabledInfo(val groups: Map<String, String> = emptyMap(), val rows: Map<String, String> = emptyMap())
