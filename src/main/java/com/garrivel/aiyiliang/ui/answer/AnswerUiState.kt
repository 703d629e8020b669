/*
 * Holds the immutable state of a questionnaire screen: question JSON, which question indexes are
 * shown, answers keyed by string, and loading, submitting and locale-switching flags. Paging and
 * progress are derived from index and visibleIndexes on each read, so updates are made by copying
 * with new values.
 */
package com.garrivel.aiyiliang.ui.answer

import com.garrivel.aiyiliang.data.scale.ScaleLocale
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class AnswerUiState(
    val loading: Boolean = true,
    val phase: String = AnswerPhase.INTRO,
    val title: String = "",
    val usage: String = "",
    val visitLabel: String = "",
    val visitOptions: List<JsonObject> = emptyList(),
    val visitMode: String = "",
    val questions: List<JsonObject> = emptyList(),
    val index: Int = 0,
    val visibleIndexes: List<Int> = emptyList(),
    val answers: Map<String, JsonElement> = emptyMap(),
    val answeredCount: Int = 0,
    val submitting: Boolean = false,
    val message: String? = null,
    val finished: Boolean = false,
    val numberMin: Double? = null,
    val numberMax: Double? = null,
    val currentOptions: JsonArray? = null,
    val patientContext: Map<String, String> = emptyMap(),
    val availableLocales: List<String> = emptyList(),
    val locale: String = ScaleLocale.DEFAULT,
    val localeSwitching: Boolean = false
) {
    // 当前问题：按 index 直接取
    val currentQuestion: JsonObject? get() = questions.getOrNull(index)
    val total: Int get() = visibleIndexes.size
    /**
     * One-based place of index among visible questions; if index is not visible, indexOf gives -1
     * and this yields 0.
     */
    val position: Int get() = visibleIndexes.indexOf(index) + 1
    /**
     * Three answered of four visible gives 0.75; an empty list returns 0 rather than dividing by
     * zero.
     */
    val progress: Float get() = if (visibleIndexes.isEmpty()) 0f else answeredCount.toFloat() / visibleIndexes.size.toFloat()
    /**
     * With no visible indexes both this and isLastVisible are false.
     */
    val isFirstVisible: Boolean get() = visibleIndexes.firstOrNull() == index
    val isLastVisible: Boolean get() = visibleIndexes.lastOrNull() == index
    /**
     * When set, currentOptions replaces the question's own "options" array for any question passed
     * in.
     */
    fun options(question: JsonObject): JsonArray = currentOptions ?: question.array("options")
}
