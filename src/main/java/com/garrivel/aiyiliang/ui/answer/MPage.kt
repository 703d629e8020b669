/*
 * Each page variant carries the JSON group it shows, and Row also carries one row definition.
 */
package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonObject

/** 分页：封面 / 间插页 / 每(维度,行)一页 / 总得分 */
private sealed interface MPage {
    data object Header : MPage
    data class Interlude(val group: JsonObject) : MPage
    data class Row(val group: JsonObject, val rowDef: JsonObject) : MPage
    data class Summary(val group: JsonObject) : MPage
}
