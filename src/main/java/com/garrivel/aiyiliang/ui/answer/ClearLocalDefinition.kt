/*
 * Resets the locally stored definition of this model's scale and ignores any failure the reset
 * throws.
 */
package com.garrivel.aiyiliang.ui.answer

import android.app.Application

import com.garrivel.aiyiliang.data.scale.ScaleRuntime

internal class ClearLocalDefinition(
    private val app: Application,
    private val model: AnswerViewModel,
) {
    suspend fun run() {
        runCatching { ScaleRuntime.resetLocalDef(app, model.scaleId) }
    }
}
