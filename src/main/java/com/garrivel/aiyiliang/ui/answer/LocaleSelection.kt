package com.garrivel.aiyiliang.ui.answer

import com.google.gson.JsonObject
import com.garrivel.aiyiliang.data.scale.ScaleRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Switches the display locale.
 *
 * - Target zh-CN: resets the stored local definition and, while still on the intro phase,
 *   applies the local definition on the main thread.
 * - Any other locale: reloads the instrument for that locale with a forced refresh.
 */
internal class LocaleSelection(
  private val code: String,
  private val model: AnswerViewModel,
) {
  suspend fun run() {
    if (code == "zh-CN") {
      // zh-CN: restore the local definition without loading from the cloud.
      val local = model.localDef ?: return
      val ctx = model.getApplication<android.app.Application>()
      // A failed reset is ignored, so the local definition is still applied.
      runCatching { ScaleRuntime.resetLocalDef(ctx, model.scaleId) }
      withContext(Dispatchers.Main) {
        // Outside the intro phase only the flag is cleared; the definition stays as it is.
        if (model._state.value.phase != "intro") {
          model._state.update { it.copy(ready = false) }
          return@withContext
        }
        // The definition and trace are set before the state is rebuilt from the definition.
        model.def = local
        model.instrumentTrace = com.garrivel.aiyiliang.data.scale.localTrace(
          model.scaleId, model.localVersion(local), local,
        )
        model._state.update {
          it.copy(locale = "zh-CN", ready = false)
        }
        model.applyDefinitionToState(local)
      }
    } else {
      model.loadInstrument(code, forceRefresh = true)
    }
  }
}
