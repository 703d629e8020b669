/*
 * Runs the screen where a patient fills in one scale: it loads the local scale definition, then
 * tries a remote localized version, and shows everything through one StateFlow of AnswerUiState.
 * Screen actions change that state. Each answer change either recounts answered questions locally
 * or runs ScaleRuntime.prepare in the background to recompute visible questions, answers and
 * counts. Submitting validates and scores through ScaleRuntime, builds an archive, uploads it
 * through ScaleApi when CurrentVisit holds a visit, and publishes the result through ResultHolder
 * before finished is set. The fields def, localDef, instrumentTrace and patientContextJson are set
 * in init before the remote load, and submission and prefill read them later.
 */
package com.garrivel.aiyiliang.ui.answer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.garrivel.aiyiliang.data.scale.DisplayText
import com.garrivel.aiyiliang.data.scale.InstrumentDefinition
import com.garrivel.aiyiliang.data.scale.InstrumentTrace
import com.garrivel.aiyiliang.data.scale.ScaleApi
import com.garrivel.aiyiliang.data.scale.ScaleAssets
import com.garrivel.aiyiliang.data.scale.ScaleLocale
import com.garrivel.aiyiliang.data.scale.ScaleRuntime
import com.garrivel.aiyiliang.data.scale.VisitContext
import com.garrivel.aiyiliang.data.scale.localTrace
import com.garrivel.aiyiliang.data.scale.toTrace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * scaleId is passed to every ScaleAssets, ScaleRuntime and ScaleApi call. The constructor takes
 * this extra argument beyond the Application, so instances are built through factory in the
 * companion object.
 */
class AnswerViewModel(application: Application, private val scaleId: String) : AndroidViewModel(application) {

    /**
     * Used only to turn JsonObjects into strings for ScaleRuntime calls.
     */
    private val gson = Gson()

    /**
     * Every change goes through update with copy. Values already placed in the state are never
     * changed in place, so each emission is a new snapshot that can be compared with the last.
     */
    private val _state = MutableStateFlow(AnswerUiState())
    val state: StateFlow<AnswerUiState> = _state.asStateFlow()

    /**
     * The active definition. It starts as the local asset and is swapped for the merged remote
     * definition once loadInstrument applies one. Submission reads its title and advices. Null
     * here means loading has not finished, so confirmSubmit does nothing.
     */
    private var def: JsonObject? = null
    /**
     * Keeps the local asset definition even after a remote swap. Version numbers for the trace and
     * the conclusion text in the upload form come from it.
     */
    private var localDef: JsonObject? = null

    /** 当前量表版本追踪信息，提交时写入归档的 instrument 字段。 */
    private var instrumentTrace: InstrumentTrace? = null
    /** 语言切换竞态防护：仅处理最近一次请求。 */
    private var localeReqSeq = 0
    /** 语言定义缓存：locale -> InstrumentDefinition。 */
    private val instrumentCache = mutableMapOf<String, InstrumentDefinition>()

    /** 本量表题目是否含 hideWhen / prefillWhen——false 时跳过规则引擎调用。 */
    private var rulesNeeded: Boolean = false
    /** 规则求值协程，新事件取消旧的，规则引擎同一时刻只跑一个调用。 */
    private var rulesJob: Job? = null
    /** 作答预填的患者上下文 JSON，init 已构好，供预填时传给规则引擎。 */
    private var patientContextJson: String = "{}"

    // ── 生命周期 ────────────────────────────────────────────────

    init {
        // Runs on IO because reading assets and the runtime calls block. The remote locale load
        // starts only after the local definition has been applied.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Wrapped in runCatching so that a failed reset does not stop the asset load
                // below.
                runCatching { ScaleRuntime.resetLocalDef(getApplication(), scaleId) }
                val d = ScaleAssets.def(getApplication(), scaleId)
                localDef = d
                def = d
                // Starts with a local trace. A remote definition applied later replaces it with
                // one built from the fetched instrument.
                instrumentTrace = localTrace(scaleId, localVersion(d), d)
                // Must run before applyDefinitionToState, which parses this JSON into the
                // patientContext map.
                patientContextJson = buildPatientContextJson()
                applyDefinitionToState(d)
            } catch (e: Exception) {
                // On any load failure, loading ends with an error message and the remote locale
                // fetch is skipped.
                _state.update { it.copy(loading = false, message = e.message ?: "量表加载失败") }
                return@launch
            }
            // explicit = false, so a failure of this first automatic load ends quietly without a
            // message.
            loadInstrument(ScaleLocale.DEFAULT, explicit = false)
        }
    }

    /** 把量表定义渲染进界面状态（含剥离 PUA 字段回显，防止作答闪现原始编码）。 */
    private fun applyDefinitionToState(d: JsonObject) {
        // Entries that are not JSON objects are dropped, so the question list holds only objects.
        val qs = d.array("questions").mapNotNull { el ->
            el.takeIf { it.isJsonObject }?.asJsonObject
        }
        // 按本量表题目判定是否需要规则求值——无 hideWhen/prefillWhen 时不再调用规则引擎。
        rulesNeeded = qs.any { it.get("hideWhen") != null || it.get("prefillWhen") != null }
        // 渲染投影（DisplayText.sanitize）：清理题目中可见文字里的图标字形，JSON 本身不动。
        val renderedQs = qs.map { DisplayText.sanitize(it)!!.asJsonObject }
        // visitMode is optional. Without it, visitOptions is empty and start does not ask for a
        // visit choice.
        val visitModeDef = d.getAsJsonObject("visitMode")
        val visitOptions = visitModeDef
            ?.array("options")
            ?.mapNotNull { o -> o.takeIf { it.isJsonObject }?.asJsonObject }
            ?: emptyList()
        // If the context is not a JSON object or fails to parse, the map is empty rather than the
        // whole update failing.
        val ctx: Map<String, String> = runCatching {
            JsonParser.parseString(patientContextJson).asJsonObject.entrySet().associate { (k, v) ->
                // 非标量取空串，否则 asString 会抛异常抹掉整个 map。
                k to if (v.isJsonPrimitive) v.asString else ""
            }
        }.getOrDefault(emptyMap())
        // Each definition swap resets navigation, answers and counts. This is why loadInstrument
        // only swaps definitions while still on the intro page.
        _state.update {
            it.copy(
                loading = false,
                title = DisplayText.strip(d.str("title").ifBlank { scaleId }),
                usage = DisplayText.strip(d.str("usage")),
                visitLabel = DisplayText.strip(visitModeDef?.str("label")),
                visitOptions = visitOptions,
                visitMode = if (visitOptions.any { o -> o.str("value") == it.visitMode }) {
                    // Keeps an earlier visit choice only if the new options still contain that
                    // value. For example, a chosen "first" survives a locale switch whose options
                    // include value "first"; otherwise it is cleared to "".
                    it.visitMode
                } else "",
                questions = renderedQs,
                index = 0,
                visibleIndexes = renderedQs.indices.toList(),
                answers = emptyMap(),
                answeredCount = 0,
                numberMin = null,
                numberMax = null,
                currentOptions = null,
                patientContext = ctx,
            )
        }
    }

    /** 拉取并应用指定语言的量表定义；仅处理最近一次请求，结果在主线程写回界面。 */
    private suspend fun loadInstrument(code: String, explicit: Boolean) {
        // Each call takes a new sequence number, and every check after a suspending call compares
        // against the latest. Example: request A gets 1 and request B gets 2. When A finishes
        // later, 1 != 2, so A returns without touching state.
        val seq = ++localeReqSeq
        val inst = try {
            // Only successful fetches are cached. A failing fetch throws before also runs, so the
            // next attempt for that locale fetches again.
            instrumentCache[code] ?: ScaleApi.getInstrument(scaleId, code).also { instrumentCache[code] = it }
        } catch (e: Exception) {
            // A stale failure returns without clearing localeSwitching, because the newer request
            // now owns that flag.
            if (seq != localeReqSeq) return
            withContext(Dispatchers.Main) { onLocaleFailed(explicit, "切换语言失败，请稍后重试") }
            return
        }
        if (seq != localeReqSeq) return
        val content = inst.content
        // No content for this locale: switching ends, and a message is shown only when the user
        // chose a non-default locale.
        if (content == null) {
            withContext(Dispatchers.Main) {
                _state.update { it.copy(localeSwitching = false) }
                if (explicit && code != ScaleLocale.DEFAULT) showMessage("该语言版本暂不可用")
            }
            return
        }
        // Any exception, or a response that is not a JSON object, becomes null and leads to the
        // failure path at the end.
        val applied = runCatching {
            JsonParser.parseString(
                ScaleRuntime.applyRemoteDef(
                    getApplication(),
                    scaleId,
                    content.toString(),
                    inst.scoringVersion.ifBlank { "1" },
                    inst.scoringPackRequired,
                )
            ).asJsonObject
        }.getOrNull()
        if (seq != localeReqSeq) return
        // The response counts as applied only when "applied" is a primitive whose boolean value is
        // true; a missing or non-primitive flag means failure.
        if (applied != null && applied.get("applied")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) {
            // Takes the definition returned by the runtime, falling back to the raw remote content
            // when that response has no "def" object.
            val merged = applied.getAsJsonObject("def") ?: content
            withContext(Dispatchers.Main) {
                // 已离开介绍页时不再替换定义，只结束切换状态
                if (_state.value.phase != AnswerPhase.INTRO) {
                    _state.update { it.copy(localeSwitching = false) }
                    return@withContext
                }
                def = merged
                // The trace uses the local definition's version, or 1 when localDef is null.
                instrumentTrace = inst.toTrace(scaleId, localDef?.let { localVersion(it) } ?: 1, localDef)
                _state.update {
                    it.copy(
                        availableLocales = inst.availableLocales,
                        locale = inst.resolvedLocale.ifBlank { code },
                        localeSwitching = false,
                    )
                }
                // Answers are reset here as well, which is harmless because the phase was just
                // checked to be INTRO.
                applyDefinitionToState(merged)
            }
            return
        }
        // Reached when the runtime reported not applied or its response could not be parsed.
        withContext(Dispatchers.Main) { onLocaleFailed(explicit, "该语言版本暂不可用") }
    }

    /** 语言加载失败：结束切换状态，用户主动切换时提示。 */
    private fun onLocaleFailed(explicit: Boolean, msg: String) {
        // Clearing localeSwitching also unblocks start, which refuses to begin while a switch is
        // in progress.
        _state.update { it.copy(localeSwitching = false) }
        if (explicit) showMessage(msg)
    }

    /** 切换量表语言：仅在介绍页、未在切换中且语言不同时生效。 */
    fun selectLocale(code: String) {
        val snap = _state.value
        // A second request for the locale already shown, or any request while a switch is in
        // progress, is ignored.
        if (snap.phase != AnswerPhase.INTRO || snap.localeSwitching || code == snap.locale) return
        // The flag is set before the coroutine starts, so a quick second tap is already rejected
        // by the guard above.
        _state.update { it.copy(localeSwitching = true) }
        viewModelScope.launch(Dispatchers.IO) { loadInstrument(code, explicit = true) }
    }

    /** 量表定义的 version 字段，缺失或无效时为 1。 */
    private fun localVersion(d: JsonObject): Int =
        d.get("version")?.takeIf { it.isJsonPrimitive }?.let { v -> runCatching { v.asInt }.getOrDefault(1) } ?: 1

    /**
     * The screen calls this after showing a message, so the same message is not shown again on the
     * next state collection.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    // ── 界面动作 ────────────────────────────────────────────────

    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    /**
     * While answering, the current options are recomputed because optionsFor picks the option list
     * by visit mode.
     */
    fun selectVisitMode(value: String) {
        _state.update { it.copy(visitMode = value) }
        if (_state.value.phase == AnswerPhase.ANSWERING) refreshCurrentExtras()
    }

    /**
     * Enters the answering phase from the intro page.
     */
    fun start() {
        val s = _state.value
        // 正在加载或切换语言时不进入作答。
        if (s.loading || s.localeSwitching) return
        // When the definition offers visit options, one must be chosen first. The prompt uses the
        // definition's label, or a default wording when the label is blank.
        if (s.visitOptions.isNotEmpty() && s.visitMode.isBlank()) {
            _state.update { it.copy(message = "请先选择${s.visitLabel.ifBlank { "评定场次" }}") }
            return
        }
        // Starts at the first visible question, or at index 0 when none is visible.
        _state.update { it.copy(phase = AnswerPhase.ANSWERING, index = it.visibleIndexes.firstOrNull() ?: 0) }
        refreshCurrentExtras()
    }

    // ── 作答 ────────────────────────────────────────────────────

    fun setAnswer(questionId: String, value: JsonElement?) {
        // A Kotlin null or a JsonNull removes the answer, so clearing an input leaves no entry in
        // the map.
        _state.update { s ->
            val answers = s.answers.toMutableMap()
            if (value == null || value.isJsonNull) answers.remove(questionId) else answers[questionId] = value
            s.copy(answers = answers)
        }
        // Each answer change recounts answers, either locally or through the rule engine.
        onAnswersChanged()
    }

    /** 更新分组题中单个字段的值；字段全空时移除整题作答。 */
    fun setGroupAnswer(questionId: String, fieldKey: String, value: JsonElement?) {
        _state.update { s ->
            val answers = s.answers.toMutableMap()
            // The existing object is deep-copied before editing, so the JsonObject held by the
            // previous state snapshot is not changed in place.
            val obj = (answers[questionId] as? JsonObject)?.deepCopy() ?: JsonObject()
            // Only a Kotlin null removes the field; a JsonNull value is stored as it is.
            if (value == null) obj.remove(fieldKey) else obj.add(fieldKey, value)
            // When the last field is removed, the whole answer is dropped, so an empty group
            // counts as unanswered.
            if (obj.size() == 0) answers.remove(questionId) else answers[questionId] = obj
            s.copy(answers = answers)
        }
        onAnswersChanged()
    }

    /**
     * Keeps a matrix answer shaped as {"rows":[{"rowId","score"}]}. Example: with rows [{r1:2}],
     * setting r2 adds a new row, while setting r1 to 3 replaces its score.
     */
    fun setMatrixRowScore(questionId: String, rowId: String, score: JsonElement) {
        _state.update { s ->
            val answers = s.answers.toMutableMap()
            val obj = (answers[questionId] as? JsonObject)?.deepCopy() ?: JsonObject()
            val rows = obj.getAsJsonArray("rows") ?: JsonArray()
            var found = false
            // Entries that are not objects are skipped. Only the first row with a matching rowId
            // is updated.
            for (i in 0 until rows.size()) {
                val row = rows[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
                if (row.str("rowId") == rowId) {
                    row.add("score", score)
                    found = true
                    break
                }
            }
            // A row not yet present is appended, so rows keep the order in which they were first
            // scored.
            if (!found) rows.add(JsonObject().apply {
                addProperty("rowId", rowId)
                add("score", score)
            })
            obj.add("rows", rows)
            answers[questionId] = obj
            s.copy(answers = answers)
        }
        onAnswersChanged()
    }

    fun setMatrixAnswer(questionId: String, value: JsonElement) {
        setAnswer(questionId, value)
    }

    /**
     * Moves to the next visible question, or to the confirm page after the last one.
     */
    fun next() {
        val s = _state.value
        // No navigation while a submission is running.
        if (s.submitting) return
        val q = s.currentQuestion ?: return
        val qid = q.str("id")

        // 数字题与分组内数字字段的整数/上下限校验
        validateNumberAnswers(q, s.answers)?.let { msg ->
            _state.update { it.copy(message = msg) }
            // A failed number check stops here before the required check. The error message is set
            // on the calling thread.
            return
        }

        // The required check and next-index lookup use the snapshot s taken above, not the state
        // at the time this coroutine runs.
        viewModelScope.launch(Dispatchers.Default) {
            // 必答题未作答时不前进；否则跳到下一道可见题，没有则进入确认页
            if (q.requiredFlag() && !isAnsweredLocal(q, s.answers[qid])) {
                withContext(Dispatchers.Main) { showMessage("请先完成本题") }
                return@launch
            }
            // Example: visible [0,2,5] with index 2 gives 5. With index 5 there is no greater
            // index, so the phase moves to CONFIRM.
            val nextIdx = s.visibleIndexes.firstOrNull { it > s.index }
            withContext(Dispatchers.Main) {
                if (nextIdx != null) {
                    _state.update { it.copy(index = nextIdx) }
                    refreshCurrentExtras()
                } else {
                    _state.update { it.copy(phase = AnswerPhase.CONFIRM) }
                }
            }
        }
    }

    /**
     * From the confirm page, this returns to the question that was current, without moving the
     * index.
     */
    fun prev() {
        val s = _state.value
        if (s.phase == AnswerPhase.CONFIRM) {
            _state.update { it.copy(phase = AnswerPhase.ANSWERING) }
            refreshCurrentExtras()
            return
        }
        // Does nothing when no visible question comes before the current one.
        val prevIdx = s.visibleIndexes.lastOrNull { it < s.index } ?: return
        _state.update { it.copy(index = prevIdx) }
        refreshCurrentExtras()
    }

    /**
     * Falls back to the current index when nothing is visible.
     */
    fun backToLastQuestion() {
        _state.update { s ->
            val lastIdx = s.visibleIndexes.lastOrNull() ?: s.index
            s.copy(phase = AnswerPhase.ANSWERING, index = lastIdx)
        }
        refreshCurrentExtras()
    }

    /**
     * Does nothing while a submission is running or before the definition has loaded.
     */
    fun confirmSubmit() {
        if (_state.value.submitting || def == null) return
        // submitting is raised before validation starts, so a second tap meanwhile does nothing;
        // a jump back to a question clears it.
        _state.update { it.copy(submitting = true) }

        viewModelScope.launch(Dispatchers.Default) {
            // The answers are serialized once, and the same string is used for validation, scoring
            // and the archive.
            val ansJson = answersJson()

            // ScaleRuntime.validate returns a JSON array of invalid question ids. A null result
            // counts as an empty array. Any parse failure gives an empty list, so submission goes
            // on.
            val invalidIds = runCatching {
                val errs = ScaleRuntime.validate(getApplication(), scaleId, ansJson)
                JsonParser.parseString(errs ?: "[]").asJsonArray.map { it.asString }
            }.getOrDefault(emptyList())

            if (invalidIds.isNotEmpty()) {
                // Only the first invalid id is used. Its position is looked up in the full
                // question list, not in the visible indexes.
                val errIdx = _state.value.questions.indexOfFirst { q ->
                    q.str("id") == invalidIds.first()
                }
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(submitting = false) }
                    // If the id matches no question, submitting is cleared but the screen stays on
                    // the confirm page.
                    if (errIdx >= 0) {
                        _state.update { it.copy(phase = AnswerPhase.ANSWERING, index = errIdx) }
                        refreshCurrentExtras()
                    }
                }
                return@launch
            }

            try {
                val optsJson = buildOptsJson()
                // A scoring failure gives null, which becomes an empty dimensions array instead of
                // stopping the submission.
                val scoreJson = runCatching { ScaleRuntime.score(getApplication(), scaleId, ansJson, optsJson) }.getOrNull()
                val dims = runCatching {
                    JsonParser.parseString(scoreJson ?: "{}").asJsonObject.getAsJsonArray("dimensions")
                        ?: JsonArray()
                }.getOrDefault(JsonArray())

                // Not wrapped like scoring: an exception here, or invalid archive JSON, goes to
                // the outer catch and shows its message.
                val archiveJson = ScaleRuntime.buildArchive(getApplication(), scaleId, ansJson, optsJson)
                val archive = JsonParser.parseString(archiveJson).asJsonObject
                // The trace is attached to the archive. buildSubmitForm copies its fields into the
                // form and removes it again from the answers copy.
                archive.add("instrument", instrumentTrace?.toJson() ?: JsonObject())
                val visit = CurrentVisit.value

                // 无就诊上下文时不上报
                var uploaded = true
                var uploadError: String? = null
                var saveWarning: String? = null
                if (visit != null) {
                    val saveForm = buildSubmitForm(archive, visit, localDef)
                    try {
                        ScaleApi.saveScale(saveForm)
                    } catch (e: Exception) {
                        val msg = e.message ?: "上报失败"
                        // The lookup reuses the exact scaleId and recordedTime strings sent in the
                        // form, so it can match the record the failed call may have written.
                        val savedScaleId = saveForm.get("scaleId")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                        val recordedTime = saveForm.get("recordedTime")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                        // 接口报错后查库确认记录是否已落库
                        val saved = runCatching {
                            ScaleApi.hasSavedRecord(savedScaleId, visit.patientIndex, recordedTime)
                        }.getOrDefault(false)
                        if (saved) {
                            Log.w(
                                "AYLB",
                                "save 接口报错但记录已落库：scaleId=$savedScaleId patientIndex=${visit.patientIndex}" +
                                    " recordedTime=$recordedTime err=$msg"
                            )
                            // Saved despite the error: the message becomes a warning and uploaded
                            // stays true.
                            saveWarning = msg
                        } else {
                            uploaded = false
                            uploadError = msg
                        }
                    }
                }

                // Advices come from the active definition, which may be the remote one. The form's
                // conclusion text came from localDef.
                val advices = def?.getAsJsonObject("scoring")?.array("advices") ?: JsonArray()
                // The result is published before submitting is cleared and finished is set, so it
                // is already there when the screen moves on.
                ResultHolder.value = ResultPayload(
                    archive = archive,
                    patientName = visit?.patientName.orEmpty(),
                    saveOk = uploaded,
                    saveError = uploadError,
                    saveWarning = saveWarning,
                    hasVisit = visit != null,
                    scored = DisplayText.sanitize(dims)?.asJsonArray ?: JsonArray(),
                    advices = DisplayText.sanitize(advices)?.asJsonArray ?: JsonArray(),
                    scaleName = DisplayText.strip(def?.str("title") ?: ""),
                    def = def,
                )
                // submitting is cleared and finished set in one update on the main thread.
                withContext(Dispatchers.Main) { _state.update { it.copy(submitting = false, finished = true) } }
            } catch (e: Exception) {
                // Any failure in scoring, archiving or form building clears submitting, so the
                // user can try again.
                withContext(Dispatchers.Main) { _state.update { it.copy(submitting = false, message = e.message) } }
            }
        }
    }

    // ── 规则求值 ────────────────────────────────────────────────

    private fun onAnswersChanged() {
        // Recomputes answered counts, visibility and number ranges after an answer change.
        val s = _state.value
        // Without hideWhen or prefillWhen in any question, every question stays visible, and the
        // count is done directly here.
        if (!rulesNeeded) {
            // 无规则时直接按本地判定更新已答计数。
            val answered = s.visibleIndexes.count { idx -> isAnsweredLocal(s.questions[idx], s.answers[s.questions[idx].str("id")]) }
            _state.update { it.copy(answeredCount = answered) }
            refreshNumberRange()
            return
        }

        // Only one evaluation runs at a time. A cancelled job throws CancellationException at its
        // next withContext, also inside the catch block, so a superseded result never reaches the
        // state.
        rulesJob?.cancel()
        rulesJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                // The engine returns JSON holding the answers to keep, the visible question
                // indexes and the answered count.
                val out = ScaleRuntime.prepare(getApplication(), scaleId, answersJson())
                val obj = JsonParser.parseString(out).asJsonObject
                val answers = mutableMapOf<String, JsonElement>()
                // The engine's answers replace the whole answer map, with JSON null values
                // dropped.
                obj.getAsJsonObject("answers")?.entrySet()?.forEach { (k, v) ->
                    if (!v.isJsonNull) answers[k] = v
                }
                // A missing "visible" array gives an empty list, so every question is treated as
                // hidden.
                val visible = obj.getAsJsonArray("visible")?.map { it.asInt } ?: emptyList()
                val answered = obj.get("answered")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                var indexMoved = false
                withContext(Dispatchers.Main) {
                    _state.update { st ->
                        // 当前题被隐藏时移到后一道可见题
                        val idx = if (st.phase == AnswerPhase.ANSWERING && st.index !in visible) {
                            visible.firstOrNull { it > st.index } ?: visible.lastOrNull() ?: st.index
                        } else st.index
                        indexMoved = idx != st.index
                        st.copy(answers = answers, visibleIndexes = visible, answeredCount = answered, index = idx)
                    }
                    // A moved index needs the full refresh of options, range and prefill.
                    // Otherwise only the range is recomputed, because it can depend on another
                    // question's answer.
                    if (indexMoved) refreshCurrentExtras() else refreshNumberRange()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // 规则引擎失败时退回本地判定计数
                    val st = _state.value
                    val answered = st.visibleIndexes.count { idx ->
                        isAnsweredLocal(st.questions[idx], st.answers[st.questions[idx].str("id")])
                    }
                    _state.update { it.copy(answeredCount = answered) }
                    refreshNumberRange()
                }
            }
        }
    }

    /**
     * Recomputes the number range, the visit-specific options and any prefill for the current
     * question. It is called after every index or phase change.
     */
    private fun refreshCurrentExtras() {
        val s = _state.value
        val q = s.currentQuestion ?: return
        refreshNumberRange()
        // Options use the visit mode from the snapshot taken at the start of this method.
        _state.update { it.copy(currentOptions = optionsFor(q, s.visitMode)) }
        // Prefill runs when this question becomes current while it has no answer, so an edited
        // value stays. A found value goes through setAnswer, which also triggers rule evaluation.
        if (q.has("prefillFrom") && s.answers[q.str("id")] == null) {
            val qid = q.str("id")
            viewModelScope.launch(Dispatchers.Default) {
                try {
                    // The prefill call receives the patient context built in init, not the current
                    // answers.
                    val out = ScaleRuntime.prefill(getApplication(), scaleId, qid, patientContextJson)
                    val obj = JsonParser.parseString(out).asJsonObject
                    val found = obj.get("found")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                    val value = obj.get("value")
                    // Only a found, non-null value is written. A missing value, or any failure,
                    // leaves the question empty.
                    if (found && value != null && !value.isJsonNull) {
                        withContext(Dispatchers.Main) { setAnswer(qid, value) }
                    }
                } catch (e: Exception) {
                    // 预填失败不影响作答
                }
            }
        }
    }

    /**
     * number.rangeFrom maps another question's answer to bounds. Example: rangeFrom
     * {questionId:"q1", map:{"child":{"min":0,"max":12}}} with q1 answered "child" gives 0..12.
     * Each bound missing from the match falls back to number.min or number.max.
     */
    private fun refreshNumberRange() {
        val s = _state.value
        val q = s.currentQuestion ?: return
        val num = q.getAsJsonObject("number")
        val rf = num?.getAsJsonObject("rangeFrom")
        val rfMap = rf?.getAsJsonObject("map")
        var min: Double? = null
        var max: Double? = null
        if (rf != null && rfMap != null) {
            // The earlier answer is read as a string, so a numeric answer 1 looks up the key "1".
            // Non-primitive answers find no match.
            val prior = s.answers[rf.str("questionId")]?.takeIf { it.isJsonPrimitive }?.asString
            val hit = prior?.let { rfMap.get(it) }?.takeIf { it.isJsonObject }?.asJsonObject
            if (hit != null) {
                min = hit.doubleOrNull("min")
                max = hit.doubleOrNull("max")
            }
        }
        if (min == null) min = num?.doubleOrNull("min")
        if (max == null) max = num?.doubleOrNull("max")
        _state.update { it.copy(numberMin = min, numberMax = max) }
    }

    /**
     * Returns null when the question has no optionsByVisit or no visit mode is chosen. Otherwise
     * it returns the array stored under the mode value.
     */
    private fun optionsFor(q: JsonObject, visitMode: String): JsonArray? {
        val ov = q.getAsJsonObject("optionsByVisit") ?: return null
        if (visitMode.isBlank()) return null
        return ov.getAsJsonArray(visitMode)
    }

    /**
     * Returns the first error message, or null. Number questions use the range in the state, which
     * can come from rangeFrom. Group fields use only their own number.min and number.max.
     */
    private fun validateNumberAnswers(q: JsonObject, answers: Map<String, JsonElement>): String? {
        val qid = q.str("id")
        val type = q.str("type")
        if (type == "number") {
            // An empty answer passes here; required answers are checked separately in next.
            val raw = answers[qid] ?: return null
            if (!raw.isJsonPrimitive || !raw.asJsonPrimitive.isNumber) return "请输入有效数字"
            val cfg = q.getAsJsonObject("number") ?: JsonObject()
            return checkNumber(raw.asDouble, cfg, _state.value.numberMin, _state.value.numberMax)
        }
        if (type == "group") {
            val obj = answers[qid]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val fields = q.array("fields")
            for (i in 0 until fields.size()) {
                val field = fields[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
                if (field.str("input") != "number") continue
                val raw = obj.get(field.str("key")) ?: continue
                // In a group, a non-numeric field value is skipped, while a non-numeric number
                // question is rejected above.
                if (!raw.isJsonPrimitive || !raw.asJsonPrimitive.isNumber) continue
                val cfg = field.getAsJsonObject("number") ?: JsonObject()
                val msg = checkNumber(
                    raw.asDouble,
                    cfg,
                    cfg.doubleOrNull("min"),
                    cfg.doubleOrNull("max"),
                    field.str("label").takeIf { it.isNotBlank() },
                )
                if (msg != null) return msg
            }
        }
        return null
    }

    /** 校验数字作答的整数要求与上下限；通过时返回 null，否则返回提示文字。 */
    private fun checkNumber(n: Double, cfg: JsonObject, min: Double?, max: Double?, label: String? = null): String? {
        // A field label is wrapped in corner brackets and put before the message, so group errors
        // name their field.
        val pfx = if (label.isNullOrBlank()) "" else "「$label」"
        val decimal = cfg.get("decimal")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        // Example: 3.5 without decimal: true fails the integer check. With max 12, 15 fails the
        // upper bound. Bounds are inclusive, so 12 passes.
        if (!decimal && n != kotlin.math.floor(n)) return "${pfx}请输入整数"
        if (min != null && n < min) return "${pfx}不能小于 ${trimNum(min)}"
        if (max != null && n > max) return "${pfx}不能大于 ${trimNum(max)}"
        return null
    }

    /**
     * Missing or non-primitive "required" means not required. A string primitive is read as a
     * boolean: "true" gives true, and anything else gives false.
     */
    private fun JsonObject.requiredFlag(): Boolean {
        return get("required")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrDefault(false) } ?: false
    }

    /**
     * Checks whether an answer counts as complete, by question type. It is used for the required
     * check and for answered counts when the rule engine is not used.
     */
    private fun isAnsweredLocal(q: JsonObject, answer: JsonElement?): Boolean {
        if (answer == null || answer.isJsonNull) return false
        return when (q.str("type")) {
            "single" -> answer.isJsonPrimitive
            "multi" -> answer.isJsonArray && answer.asJsonArray.size() > 0
            "number" -> answer.isJsonPrimitive && answer.asJsonPrimitive.isNumber
            "slider" -> answer.isJsonPrimitive
            "timed" -> answer.isJsonObject && answer.asJsonObject.get("correct").let { it is JsonPrimitive && it.isNumber }
            "text" -> answer.isJsonPrimitive && answer.asString.isNotBlank()
            "group" -> {
                // A group answer is complete when every required field holds a usable value.
                if (answer !is JsonObject) return false
                q.array("fields").all { el ->
                    val field = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@all true
                    // Group fields count as required unless they say false.
                    val required = field.get("required")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
                    if (!required) return@all true
                    val v = answer.get(field.str("key")) ?: return@all false
                    when (field.str("input")) {
                        "number" -> v.isJsonPrimitive && v.asJsonPrimitive.isNumber
                        "text" -> v.isJsonPrimitive && v.asString.isNotBlank()
                        else -> !v.isJsonNull
                    }
                }
            }
            "boolean" -> answer.isJsonPrimitive
            "draw" -> answer is JsonObject && answer.get("done")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            "image" -> answer.isJsonPrimitive
            // 绘制完成时才写入 timeUsed，有数值才算答完。
            "graph" -> answer is JsonObject && answer.get("timeUsed").let { it is JsonPrimitive && it.isNumber }
            "matrix" -> {
                if (answer !is JsonObject) return false
                // A patient-input matrix counts as answered when filledCount is positive, or,
                // failing that, when the cells array is not empty. Any other matrix object counts
                // as answered.
                if (q.str("tableMode") == "patient-input") {
                    val filled = answer.get("filledCount")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                    if (filled <= 0) return (answer.getAsJsonArray("cells")?.size() ?: 0) > 0
                }
                true
            }
            else -> true
        }
    }

    // ── 序列化 ──────────────────────────────────────────────────

    private fun answersJson(): String {
        // Built from the current state at call time, so a call in a background coroutine picks up
        // the latest answers.
        val obj = JsonObject()
        _state.value.answers.forEach { (k, v) -> obj.add(k, v) }
        return gson.toJson(obj)
    }

    private fun buildOptsJson(): String {
        val mode = _state.value.visitMode
        // With no visit mode the options are an empty object, so no visit mode is passed to
        // scoring or archiving.
        if (mode.isBlank()) return "{}"
        return gson.toJson(JsonObject().apply { addProperty("visitMode", mode) })
    }

    private fun buildPatientContextJson(): String {
        // Without a visit, every field is an empty string, so the JSON always has the same keys.
        val v = CurrentVisit.value
        val obj = JsonObject().apply {
            addProperty("patientName", v?.patientName.orEmpty())
            addProperty("patientAge", v?.age.orEmpty())
            addProperty("patientGender", v?.gender.orEmpty())
            addProperty("patientBirthDate", v?.birthDate.orEmpty())
            // Uses the window title, or the window id when the title is blank.
            addProperty("window", v?.windowTitle?.let { t -> if (t.isBlank()) v.windowId else t }.orEmpty())
            addProperty("screeningNo", v?.screeningNo.orEmpty())
        }
        return gson.toJson(obj)
    }

    /** 由归档 JSON 与就诊上下文组装上报表单。 */
    private fun buildSubmitForm(archive: JsonObject, visit: VisitContext, def: JsonObject?): JsonObject {
        // A missing result or dimensions list gives an empty array, so the form has no totals or
        // results.
        val dims = archive.getAsJsonObject("result")?.getAsJsonArray("dimensions") ?: JsonArray()
        val total = pickTotalDimension(dims)
        val totalName = total?.str("name").orEmpty()

        val out = JsonObject().apply {
            addProperty("moduleId", visit.moduleId)
            addProperty("patientIndex", visit.patientIndex)
            addProperty("windowId", visit.windowId)
            // The archive's scaleId takes priority; the constructor's scaleId is used when it is
            // blank.
            addProperty("scaleId", archive.str("scaleId").ifBlank { scaleId })
            // Uses the device's local time at second precision. The same string is used for the
            // saved-record lookup after an upload error.
            addProperty("recordedTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            // Without a total dimension, totalScore is JSON null and resultGrade is empty.
            if (total != null) {
                add("totalScore", total.get("score") ?: JsonNull.INSTANCE)
                addProperty("resultGrade", total.str("level"))
            } else {
                add("totalScore", JsonNull.INSTANCE)
                addProperty("resultGrade", "")
            }
        }
        archive.getAsJsonObject("instrument")?.let { trace ->
            listOf(
                "instrumentId", "instrumentVersion", "instrumentLocale",
                "scoringVersion", "instrumentStatus",
            ).forEach { key -> out.addProperty(key, trace.str(key)) }
            // The content hash is added only when it is not blank; the other trace keys are always
            // written, possibly empty.
            trace.str("instrumentContentHash").takeIf { it.isNotBlank() }?.let {
                out.addProperty("instrumentContentHash", it)
            }
        }

        // The answers field carries the whole archive without the instrument trace, which is
        // already written as separate fields above.
        val answers = archive.deepCopy().apply { remove("instrument") }
        out.add("answers", answers)
        // conclusion and analysis receive the same advice text, built from the definition passed
        // in.
        out.addProperty("conclusion", buildAdvices(def))
        out.addProperty("analysis", buildAdvices(def))

        // 归档中的作答时间信息，存在则透传
        for (k in listOf("startTime", "endTime", "duration")) {
            // Only timing fields present and non-null in the archive are copied.
            val value = archive.get(k)
            if (value != null && !value.isJsonNull) out.add(k, value)
        }

        val results = JsonArray()
        for (i in 0 until dims.size()) {
            val dim = dims[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val name = dim.str("name")
            val score = dim.get("score") ?: JsonNull.INSTANCE
            val matchedRange = findRange(dim)
            results.add(JsonObject().apply {
                addProperty("indicatorCode", archive.str("scaleId").ifBlank { scaleId })
                addProperty("indicatorName", name)
                // Any dimension whose name equals the total's name is marked as the total; all
                // others are marked as subscales.
                addProperty("indicatorType", if (name == totalName) "TOTAL_SCORE" else "SUBSCALE_SCORE")
                add("valueNumeric", score)
                addProperty("unit", "分")
                add("minValue", matchedRange?.get("min") ?: JsonNull.INSTANCE)
                add("maxValue", matchedRange?.get("max") ?: JsonNull.INSTANCE)
                addProperty("resultGrade", dim.str("level"))
                addProperty("conclusion", dim.str("conclusion"))
            })
        }
        out.add("results", results)
        return out
    }

    /**
     * Picks a dimension named exactly "总分", then one whose name contains it, then the first
     * dimension. Example: ["焦虑","总分(标准)"] picks the second. An empty list gives null.
     */
    private fun pickTotalDimension(dims: JsonArray): JsonObject? {
        val all = (0 until dims.size()).mapNotNull { dims[it].takeIf { e -> e.isJsonObject }?.asJsonObject }
        return all.firstOrNull { it.str("name") == "总分" } ?: all.firstOrNull { it.str("name").contains("总分") } ?: all.firstOrNull()
    }

    /**
     * Finds the range a dimension's score falls in. levelIndex is preferred when it lies within
     * the ranges array.
     */
    private fun findRange(dim: JsonObject): JsonObject? {
        val ranges = dim.getAsJsonArray("ranges") ?: return null
        val levelIndex = dim.get("levelIndex")?.takeIf { it.isJsonPrimitive }?.asInt
        // An in-bounds levelIndex pointing at a non-object returns null without trying the score.
        if (levelIndex != null && levelIndex in 0 until ranges.size()) return ranges[levelIndex].takeIf { it.isJsonObject }?.asJsonObject
        // A missing or non-primitive score gives null.
        val score = dim.get("score")?.takeIf { it.isJsonPrimitive }?.asDouble ?: return null
        return (0 until ranges.size())
            .mapNotNull { ranges[it].takeIf { e -> e.isJsonObject }?.asJsonObject }
            .firstOrNull { r ->
                val min = r.get("min")?.takeIf { it.isJsonPrimitive }?.asDouble ?: Double.NEGATIVE_INFINITY
                val max = r.get("max")?.takeIf { it.isJsonPrimitive }?.asDouble ?: Double.POSITIVE_INFINITY
                score in min..max
            }
    }

    /**
     * Turns scoring advices into one line each, joined by newlines.
     */
    private fun buildAdvices(def: JsonObject?): String {
        val adv = def?.getAsJsonObject("scoring")?.getAsJsonArray("advices") ?: return ""
        return (0 until adv.size()).mapNotNull { i ->
            val o = adv[i].takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val title = DisplayText.strip(o.str("title"))
            // Advices with this title are left out of the text.
            if (title == "待确认事项") return@mapNotNull null
            val desc = DisplayText.strip(o.str("desc"))
            if (title.isBlank() && desc.isBlank()) return@mapNotNull null
            // Example: title "A" with empty desc gives "A"; both present give "A：B"; both blank
            // give no line.
            when {
                desc.isBlank() -> title
                title.isBlank() -> desc
                else -> "$title：$desc"
            }
        }.joinToString("\n")
    }

    companion object {
        /**
         * Passes scaleId to the constructor, which the default ViewModel factory cannot do.
         */
        fun factory(application: Application, scaleId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer { AnswerViewModel(application, scaleId) }
        }
    }

    /**
     * Resets the runtime's local definition for this scale when the screen's ViewModel is
     * destroyed, as init does before loading.
     */
    override fun onCleared() {
        val app = getApplication<Application>()
        // viewModelScope 即将取消，用独立作用域在后台清理本地定义
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { ScaleRuntime.resetLocalDef(app, scaleId) }
        }
        super.onCleared()
    }
}
