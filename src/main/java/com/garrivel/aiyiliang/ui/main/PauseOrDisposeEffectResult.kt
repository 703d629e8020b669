/*
 * Ends a resume-pause lifecycle effect with no cleanup, doing nothing when the lifecycle pauses or
 * the effect leaves composition.
 */
package com.garrivel.aiyiliang.ui.main

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffectResult(
    @Suppress("unused") private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // 暂停或销毁时无需清理。
    }
}
