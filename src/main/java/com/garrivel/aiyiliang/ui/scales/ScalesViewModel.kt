/*
 * Keeps the scale list screen's state in one StateFlow of ScalesUiState, and every public method
 * changes it by copying the current value. load runs once on the IO dispatcher and builds the list
 * from either the offline meta or the API list. The API list is cut down to scales the offline
 * meta also has, and its missing fields are filled from that meta. Starring toggles a key set that
 * is saved to SharedPreferences and mirrored into state. A message stays in state until
 * consumeMessage clears it.
 */
package com.garrivel.aiyiliang.ui.scales

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.data.scale.ScaleAssets
import com.garrivel.aiyiliang.data.scale.ScaleMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ScalesViewModel —— 量表列表 / 收藏 / 分组筛选状态。
 *
 * 负责：
 *  - 量表列表加载（离线量表 ∩ API 量表列表，分类名取自 API 分类接口）
 *  - 星标收藏（SharedPreferences）
 *  - 分组 / 搜索词
 *  - 一次性消息的发信与消费
 */
class ScalesViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ScalesUiState())
    val state: StateFlow<ScalesUiState> = _state.asStateFlow()

    private val prefs = application.getSharedPreferences("scale_stars", Context.MODE_PRIVATE)
    // 收藏 key 集合，见 ScaleIcons.starKey
    private val stars = prefs.getStringSet("stars", emptySet())?.toMutableSet() ?: mutableSetOf()

    // 列表只加载一次
    private var started = false

    init {
        // 启动时就把已保存的星标放进状态（与列表无关）
        _state.update { it.copy(stars = stars.toSet()) }
    }

    /** 只加载一次；useApi 时列表取自 API，否则用离线 meta */
    fun load(useApi: Boolean) {
        // started is set before the coroutine runs, so any later call returns at once, even if the
        // first load ended in the catch branch.
        if (started) return
        started = true
        _state.update { it.copy(loading = true, fromApi = useApi) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val offMeta = ScaleAssets.meta(getApplication())
                val offIds = offMeta.map { it.scaleId }.toSet()
                // A failed category fetch only blanks category names, but a failure in
                // getScaleList reaches the catch below and sets error.
                val list: List<ScaleMeta> = if (useApi) {
                    // 分类名取自 API；获取失败时按空分类处理（显示「未分类」）
                    val catMap = runCatching { ScaleApi.getScaleCategories() }.getOrDefault(emptyList())
                        .associate { it.uuid to it.name }
                    // 只保留离线题库里也有的量表，按 scaleCode 去重
                    ScaleApi.getScaleList()
                        .filter { it.scaleCode in offIds }
                        .distinctBy { it.scaleCode }
                        .map {
                            // A categoryId missing from catMap, or an empty map after a failed
                            // fetch, gives an empty name, which ifBlank turns into 未分类.
                            val catName = catMap[it.categoryId].orEmpty()
                            // first cannot come up empty here: the filter above kept only codes in
                            // offIds, and offIds was built from offMeta.
                            val off = offMeta.first { m -> m.scaleId == it.scaleCode }
                            ScaleMeta(
                                scaleId = it.scaleCode,
                                title = it.scaleName,
                                category = catName.ifBlank { "未分类" },
                                department = off.department,
                                version = it.version,
                                // API 列表不带科室、英文名与包名，取自离线 meta
                                englishName = off.englishName,
                                pkg = off.pkg,
                            )
                        }
                } else offMeta
                // builtIn is always the offline id set, even when the list came from the API.
                _state.update { it.copy(loading = false, all = list, builtIn = offIds) }
            } catch (e: Exception) {
                // The all list keeps its previous value; the fallback text covers exceptions
                // without a message.
                _state.update { it.copy(loading = false, error = e.message ?: "量表列表加载失败") }
            }
        }
    }

    fun setMessage(text: String) = _state.update { it.copy(message = text) }
    fun consumeMessage() = _state.update { it.copy(message = null) }
    /** 切换星标并写入 SharedPreferences；key 由 ScaleIcons.starKey 生成。 */
    fun toggleStar(scaleId: String) {
        val k = ScaleIcons.starKey(scaleId)
        if (k.isBlank()) return // key 为空时不收藏
        // remove returns true only when the key was present, so one call flips it: starred becomes
        // unstarred, and unstarred becomes starred.
        if (!stars.remove(k)) stars.add(k)
        // A fresh set is stored rather than the live mutable one, and apply writes to disk without
        // blocking the caller.
        prefs.edit().putStringSet("stars", stars.toSet()).apply()
        _state.update { it.copy(stars = stars.toSet()) }
    }

    /** 记录搜索词 */
    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    /** 点分组标签：清空搜索词并切换分组，同分组再点取消 */
    fun toggleDepartment(dept: String) = _state.update {
        // With department "A", tapping "A" clears the filter to "", while tapping "B" switches to
        // "B"; either way the query is emptied.
        it.copy(query = "", department = if (it.department == dept) "" else dept)
    }
}
