/*
 * String constants naming the intro, answering and confirm stages of answering.
 */
package com.garrivel.aiyiliang.ui.answer

/** 答题阶段：提示 → 作答 → 提交确认 */
object AnswerPhase {
    const val INTRO = "intro"
    const val ANSWERING = "answering"
    const val CONFIRM = "confirm"
}
