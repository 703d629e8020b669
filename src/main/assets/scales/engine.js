/*
 * 量表规则引擎（scaleRuntime）。
 *
 * 由 ScaleRuntime 载入：先执行本文件，再执行 defs/<id>.js（调用 scaleRuntime.registerDef 注册定义），
 * 之后以 scaleRuntime.<fn>(...) 调用；参数均为 JSON 字符串，返回 JSON 字符串（hasDef 返回布尔值）。
 * 只用 ES5 语法，QuickJS 与 Rhino（解释模式）均可运行。
 *
 * 条件（hideWhen / prefillWhen.when / requiredWhen）：
 *   { questionId, equals | notEquals | in | notIn | includes | excludes | answered | gt | gte | lt | lte }
 *   { all: [条件...] } / { any: [条件...] } / { not: 条件 }，数组等同 all。
 *   被引用题未作答时：notEquals / notIn / answered:false 为真，其余为假。
 */
var scaleRuntime = (function () {
  'use strict';

  /** 内置定义（registerDef 登记的原样） */
  var bundled = {};
  /** 当前生效定义（可被远端语言内容替换文字） */
  var current = {};

  // ── 工具 ──────────────────────────────────────────────

  function isArray(v) {
    return Object.prototype.toString.call(v) === '[object Array]';
  }

  function isObject(v) {
    return v !== null && typeof v === 'object' && !isArray(v);
  }

  function isNum(v) {
    return typeof v === 'number' && isFinite(v);
  }

  function has(o, k) {
    return o !== null && o !== undefined && Object.prototype.hasOwnProperty.call(o, k);
  }

  function clone(v) {
    return v === undefined ? undefined : JSON.parse(JSON.stringify(v));
  }

  /** 参数可能是 JSON 文本，也可能已是值；解析失败时返回 fallback */
  function parseArg(raw, fallback) {
    if (raw === undefined || raw === null) return fallback;
    if (typeof raw !== 'string') return raw;
    if (raw === '') return fallback;
    try {
      var v = JSON.parse(raw);
      return v === null || v === undefined ? fallback : v;
    } catch (e) {
      return fallback;
    }
  }

  function parseAnswers(raw) {
    var a = parseArg(raw, {});
    return isObject(a) ? a : {};
  }

  function str(v) {
    return v === undefined || v === null ? '' : String(v);
  }

  /** 值比较：按字符串形式比较（true 与 "true"、1 与 "1" 视为相同） */
  function same(a, b) {
    if (a === undefined || a === null || b === undefined || b === null) return a === b;
    if (isObject(a) || isArray(a) || isObject(b) || isArray(b)) return JSON.stringify(a) === JSON.stringify(b);
    return String(a) === String(b);
  }

  function contains(list, v) {
    if (!isArray(list)) return false;
    for (var i = 0; i < list.length; i++) if (same(list[i], v)) return true;
    return false;
  }

  function round2(n) {
    return Math.round(n * 100) / 100;
  }

  function toNumber(v) {
    if (isNum(v)) return v;
    if (typeof v === 'string' && v.replace(/\s/g, '') !== '') {
      var n = parseFloat(v);
      if (isFinite(n)) return n;
    }
    return null;
  }

  // ── 定义存取 ──────────────────────────────────────────

  function getDef(id) {
    var key = str(parseArg(id, id));
    var d = current[key];
    if (!d) throw new Error('未找到量表定义: ' + key);
    return d;
  }

  function questionsOf(def) {
    var out = [];
    var qs = isArray(def.questions) ? def.questions : [];
    // 与 Kotlin 端一致：非对象题目被过滤，索引指过滤后的列表
    for (var i = 0; i < qs.length; i++) if (isObject(qs[i])) out.push(qs[i]);
    return out;
  }

  function findQuestion(def, qid) {
    var key = str(parseArg(qid, qid));
    var qs = questionsOf(def);
    for (var i = 0; i < qs.length; i++) if (str(qs[i].id) === key) return qs[i];
    return null;
  }

  /** 指定场次下题目的选项：optionsByVisit[visitMode] 优先，否则 options */
  function optionsFor(q, visitMode) {
    if (visitMode && isObject(q.optionsByVisit) && isArray(q.optionsByVisit[visitMode])) {
      return q.optionsByVisit[visitMode];
    }
    return isArray(q.options) ? q.options : [];
  }

  /** 题目所有可能的选项（options 与各场次 optionsByVisit 合并），用于不带场次的校验 */
  function allOptions(q) {
    var out = isArray(q.options) ? q.options.slice(0) : [];
    if (isObject(q.optionsByVisit)) {
      for (var k in q.optionsByVisit) {
        if (has(q.optionsByVisit, k) && isArray(q.optionsByVisit[k])) out = out.concat(q.optionsByVisit[k]);
      }
    }
    return out;
  }

  function findOption(list, value) {
    for (var i = 0; i < list.length; i++) {
      if (isObject(list[i]) && same(list[i].value, value)) return list[i];
    }
    return null;
  }

  // ── 作答判定 ──────────────────────────────────────────

  function isPrimitive(v) {
    return v !== null && v !== undefined && (typeof v === 'string' || typeof v === 'number' || typeof v === 'boolean');
  }

  function fieldRequired(f) {
    // 分组字段默认必填，除非显式 required:false
    return !(has(f, 'required') && f.required === false);
  }

  function isAnswered(q, a) {
    if (a === undefined || a === null) return false;
    var type = str(q.type);
    var i;
    switch (type) {
      case 'single':
      case 'boolean':
      case 'image':
      case 'slider':
        return isPrimitive(a);
      case 'multi':
        return isArray(a) && a.length > 0;
      case 'number':
        return isNum(a);
      case 'text':
        return typeof a === 'string' ? a.replace(/\s/g, '') !== '' : isPrimitive(a);
      case 'timed':
        return isObject(a) && isNum(a.correct);
      case 'graph':
        return isObject(a) && isNum(a.timeUsed);
      case 'draw':
        return isObject(a) && a.done === true;
      case 'group':
        if (!isObject(a)) return false;
        var fields = isArray(q.fields) ? q.fields : [];
        for (i = 0; i < fields.length; i++) {
          var f = fields[i];
          if (!isObject(f) || !fieldRequired(f)) continue;
          var v = a[str(f.key)];
          if (v === undefined || v === null) return false;
          if (f.input === 'number' && !isNum(v)) return false;
          if (f.input === 'text' && !(typeof v === 'string' ? v.replace(/\s/g, '') !== '' : isPrimitive(v))) return false;
        }
        return true;
      case 'matrix':
        if (!isObject(a)) return false;
        if (q.tableMode === 'patient-input') {
          var filled = toNumber(a.filledCount) || 0;
          if (filled > 0) return true;
          return isArray(a.cells) && a.cells.length > 0;
        }
        // 评分矩阵：每一行都给出分值才算答完
        var rows = isArray(q.rows) ? q.rows : [];
        if (rows.length === 0) return isArray(a.rows) ? a.rows.length > 0 : true;
        for (i = 0; i < rows.length; i++) {
          var r = matrixRow(a, str(rows[i].id));
          if (!r || r.score === undefined || r.score === null) return false;
        }
        return true;
      default:
        return true;
    }
  }

  function matrixRow(a, rowId) {
    var list = isObject(a) && isArray(a.rows) ? a.rows : [];
    for (var i = 0; i < list.length; i++) {
      if (isObject(list[i]) && str(list[i].rowId) === rowId) return list[i];
    }
    return null;
  }

  // ── 条件 ──────────────────────────────────────────────

  function evalCond(def, cond, answers) {
    if (cond === undefined || cond === null) return false;
    if (cond === true || cond === false) return cond;
    var i;
    if (isArray(cond)) {
      for (i = 0; i < cond.length; i++) if (!evalCond(def, cond[i], answers)) return false;
      return cond.length > 0;
    }
    if (!isObject(cond)) return false;
    if (has(cond, 'all')) return evalCond(def, isArray(cond.all) ? cond.all : [cond.all], answers);
    if (has(cond, 'any')) {
      var anyList = isArray(cond.any) ? cond.any : [cond.any];
      for (i = 0; i < anyList.length; i++) if (evalCond(def, anyList[i], answers)) return true;
      return false;
    }
    if (has(cond, 'not')) return !evalCond(def, cond.not, answers);

    var qid = str(cond.questionId);
    var q = findQuestion(def, qid);
    var a = answers[qid];
    var answered = q ? isAnswered(q, a) : (a !== undefined && a !== null);

    if (has(cond, 'answered')) return answered === (cond.answered !== false);
    if (has(cond, 'notEquals')) return !answered || !same(a, cond.notEquals);
    if (has(cond, 'notIn')) return !answered || !contains(cond.notIn, a);
    if (!answered) return false;
    if (has(cond, 'equals')) return same(a, cond.equals);
    if (has(cond, 'in')) return contains(cond['in'], a);
    if (has(cond, 'includes')) return isArray(a) ? contains(a, cond.includes) : same(a, cond.includes);
    if (has(cond, 'excludes')) return isArray(a) ? !contains(a, cond.excludes) : !same(a, cond.excludes);
    var n = toNumber(a);
    if (n === null) return false;
    if (has(cond, 'gt')) return n > cond.gt;
    if (has(cond, 'gte')) return n >= cond.gte;
    if (has(cond, 'lt')) return n < cond.lt;
    if (has(cond, 'lte')) return n <= cond.lte;
    return answered;
  }

  /**
   * 按题目顺序应用 hideWhen / prefillWhen：被隐藏的题删去作答（后面的条件看到的是删除后的作答），
   * prefillWhen 命中且本题未作答时填入 value。
   */
  function applyRules(def, answersIn) {
    var answers = clone(answersIn) || {};
    var qs = questionsOf(def);
    var visible = [];
    var hidden = {};
    for (var i = 0; i < qs.length; i++) {
      var q = qs[i];
      var qid = str(q.id);
      if (q.hideWhen !== undefined && q.hideWhen !== null && evalCond(def, q.hideWhen, answers)) {
        hidden[qid] = true;
        delete answers[qid];
        continue;
      }
      visible.push(i);
      if (q.prefillWhen !== undefined && q.prefillWhen !== null && !isAnswered(q, answers[qid])) {
        var rules = isArray(q.prefillWhen) ? q.prefillWhen : [q.prefillWhen];
        for (var k = 0; k < rules.length; k++) {
          var r = rules[k];
          if (isObject(r) && has(r, 'value') && evalCond(def, r.when, answers)) {
            answers[qid] = clone(r.value);
            break;
          }
        }
      }
    }
    var answered = 0;
    for (var j = 0; j < visible.length; j++) {
      var vq = qs[visible[j]];
      if (isAnswered(vq, answers[str(vq.id)])) answered++;
    }
    return { answers: answers, visible: visible, hidden: hidden, answered: answered, questions: qs };
  }

  function isRequired(def, q, answers) {
    if (q.required === true) return true;
    if (q.requiredWhen !== undefined && q.requiredWhen !== null) return evalCond(def, q.requiredWhen, answers);
    return false;
  }

  // ── 数值范围与校验 ────────────────────────────────────

  function numberRange(q, answers) {
    var num = isObject(q.number) ? q.number : {};
    var min = isNum(num.min) ? num.min : null;
    var max = isNum(num.max) ? num.max : null;
    var rf = num.rangeFrom;
    if (isObject(rf)) {
      var prior = answers[str(rf.questionId)];
      if (isObject(rf.map) && isPrimitive(prior)) {
        // 以前题作答的字符串形式为键，如 {"2": {"min": 0, "max": 10}}
        var hit = rf.map[String(prior)];
        if (isObject(hit)) {
          if (isNum(hit.min)) min = hit.min;
          if (isNum(hit.max)) max = hit.max;
        }
      }
      // 也可直接取另一题的数值作为上/下限：{ questionId, bound: "max" | "min" }
      var pn = toNumber(prior);
      if (pn !== null && (rf.bound === 'max' || rf.bound === 'min')) {
        if (rf.bound === 'max') max = max === null ? pn : Math.min(max, pn);
        else min = min === null ? pn : Math.max(min, pn);
      }
    }
    return { min: min, max: max };
  }

  function numberOk(n, cfg, min, max) {
    if (!isNum(n)) return false;
    var decimal = isObject(cfg) && cfg.decimal === true;
    if (!decimal && Math.floor(n) !== n) return false;
    if (min !== null && min !== undefined && n < min) return false;
    if (max !== null && max !== undefined && n > max) return false;
    return true;
  }

  /** 已作答的值是否合法（未作答时视为合法） */
  function isValid(q, a, answers) {
    if (a === undefined || a === null) return true;
    var type = str(q.type);
    var opts, i, r;
    switch (type) {
      case 'single':
      case 'boolean':
      case 'image':
        opts = allOptions(q);
        return opts.length === 0 || findOption(opts, a) !== null;
      case 'multi':
        if (!isArray(a)) return false;
        opts = allOptions(q);
        if (opts.length === 0) return true;
        for (i = 0; i < a.length; i++) if (findOption(opts, a[i]) === null) return false;
        return true;
      case 'number':
        r = numberRange(q, answers);
        return numberOk(a, q.number, r.min, r.max);
      case 'slider':
        r = numberRange(q, answers);
        var sn = toNumber(a);
        return sn !== null && (r.min === null || sn >= r.min) && (r.max === null || sn <= r.max);
      case 'group':
        if (!isObject(a)) return false;
        var fields = isArray(q.fields) ? q.fields : [];
        for (i = 0; i < fields.length; i++) {
          var f = fields[i];
          if (!isObject(f) || f.input !== 'number') continue;
          var v = a[str(f.key)];
          if (v === undefined || v === null) continue;
          var cfg = isObject(f.number) ? f.number : {};
          if (!numberOk(v, cfg, isNum(cfg.min) ? cfg.min : null, isNum(cfg.max) ? cfg.max : null)) return false;
        }
        return true;
      case 'matrix':
        if (!isObject(a)) return false;
        if (q.tableMode === 'patient-input') return true;
        var rowList = isArray(a.rows) ? a.rows : [];
        for (i = 0; i < rowList.length; i++) {
          if (!isObject(rowList[i])) return false;
          var s = rowList[i].score;
          if (s !== undefined && s !== null && toNumber(s) === null) return false;
        }
        return true;
      default:
        return true;
    }
  }

  // ── 计分 ──────────────────────────────────────────────

  /** 某题作答的得分；不计分的题返回 null */
  function questionScore(q, a, visitMode) {
    if (a === undefined || a === null) return null;
    var type = str(q.type);
    var opts = optionsFor(q, visitMode);
    var o, i, total, any;
    switch (type) {
      case 'single':
      case 'boolean':
      case 'image':
        o = findOption(opts, a) || findOption(allOptions(q), a);
        return o && isNum(o.score) ? o.score : null;
      case 'multi':
        if (!isArray(a)) return null;
        total = 0;
        any = false;
        for (i = 0; i < a.length; i++) {
          o = findOption(opts, a[i]) || findOption(allOptions(q), a[i]);
          if (o && isNum(o.score)) {
            total += o.score;
            any = true;
          }
        }
        return any ? total : null;
      case 'matrix':
        if (!isObject(a) || !isArray(a.rows)) return null;
        total = 0;
        any = false;
        for (i = 0; i < a.rows.length; i++) {
          var n = isObject(a.rows[i]) ? toNumber(a.rows[i].score) : null;
          if (n !== null) {
            total += n;
            any = true;
          }
        }
        return any ? total : null;
      default:
        return null;
    }
  }

  function questionDims(q) {
    if (isArray(q.dimension)) return q.dimension;
    if (q.dimension !== undefined && q.dimension !== null && q.dimension !== '') return [q.dimension];
    return [];
  }

  function inRange(score, r) {
    var min = isNum(r.min) ? r.min : -Infinity;
    var max = isNum(r.max) ? r.max : Infinity;
    return score >= min && score <= max;
  }

  function computeDimensions(def, answersIn, opts) {
    var visitMode = isObject(opts) ? str(opts.visitMode) : '';
    var st = applyRules(def, answersIn);
    var answers = st.answers;
    var scoring = isObject(def.scoring) ? def.scoring : {};
    var dims = isArray(scoring.dimensions) ? scoring.dimensions : [];
    var sums = {};
    var grand = 0;
    var i, j;
    for (i = 0; i < st.visible.length; i++) {
      var q = st.questions[st.visible[i]];
      var s = questionScore(q, answers[str(q.id)], visitMode);
      if (s === null) continue;
      grand += s;
      var qd = questionDims(q);
      for (j = 0; j < qd.length; j++) {
        var key = str(qd[j]);
        sums[key] = (sums[key] || 0) + s;
      }
    }
    var out = [];
    for (i = 0; i < dims.length; i++) {
      var d = dims[i];
      if (!isObject(d)) continue;
      var score = round2(d.total === true ? grand : (sums[str(d.id)] || 0));
      var ranges = isArray(d.ranges) ? d.ranges : [];
      var levelIndex = -1;
      for (j = 0; j < ranges.length; j++) {
        if (isObject(ranges[j]) && inRange(score, ranges[j])) {
          levelIndex = j;
          break;
        }
      }
      var hit = levelIndex >= 0 ? ranges[levelIndex] : null;
      var outRanges = [];
      for (j = 0; j < ranges.length; j++) {
        var r = isObject(ranges[j]) ? ranges[j] : {};
        outRanges.push({
          min: isNum(r.min) ? r.min : null,
          max: isNum(r.max) ? r.max : null,
          label: str(r.label),
          color: str(r.color)
        });
      }
      out.push({
        id: str(d.id),
        name: str(d.name),
        score: score,
        level: hit ? str(hit.label) : '',
        levelIndex: levelIndex,
        conclusion: hit ? str(hit.conclusion) : '',
        ranges: outRanges
      });
    }
    return { dimensions: out, state: st };
  }

  // ── 存档 ──────────────────────────────────────────────

  var TIMED_KEYS = ['correct', 'wrong', 'filledCount', 'timeUsed', 'finishedEarly', 'timeUp'];
  var GRAPH_KEYS = ['timeUsed', 'wrongCount', 'liftCount', 'promptCount', 'connectedCount', 'totalNodes', 'finishedEarly', 'timeUp'];

  function pick(a, keys) {
    var o = {};
    for (var i = 0; i < keys.length; i++) if (has(a, keys[i])) o[keys[i]] = a[keys[i]];
    return o;
  }

  function optionAnswer(o, value) {
    var out = { value: value, label: o ? str(o.label) : str(value) };
    if (o && isNum(o.score)) out.score = o.score;
    return out;
  }

  /** 存档中的作答形态（ResultScreen.serializeAnswer 按此转为文字） */
  function archiveAnswer(q, a, visitMode) {
    if (a === undefined || a === null) return null;
    var type = str(q.type);
    var opts = optionsFor(q, visitMode);
    var i, o;
    switch (type) {
      case 'single':
      case 'boolean':
      case 'image':
        return optionAnswer(findOption(opts, a) || findOption(allOptions(q), a), a);
      case 'multi':
        var values = [];
        var list = isArray(a) ? a : [a];
        for (i = 0; i < list.length; i++) {
          values.push(optionAnswer(findOption(opts, list[i]) || findOption(allOptions(q), list[i]), list[i]));
        }
        return { values: values };
      case 'number':
      case 'slider':
      case 'text':
        return { value: a, unit: str(q.unit) };
      case 'group':
        var parts = [];
        var fields = isArray(q.fields) ? q.fields : [];
        for (i = 0; i < fields.length; i++) {
          var f = fields[i];
          if (!isObject(f)) continue;
          var v = a[str(f.key)];
          if (v === undefined || v === null || str(v) === '') continue;
          parts.push(str(f.label || f.key) + '：' + str(v) + (f.unit ? ' ' + f.unit : ''));
        }
        return { label: parts.join('　'), value: clone(a) };
      case 'matrix':
        var header = isObject(a.header) ? clone(a.header) : {};
        var rows = [];
        var qRows = isArray(q.rows) ? q.rows : [];
        var mOpts = isArray(q.options) ? q.options : [];
        for (i = 0; i < qRows.length; i++) {
          var qr = qRows[i];
          if (!isObject(qr)) continue;
          var ar = matrixRow(a, str(qr.id));
          var score = ar && ar.score !== undefined ? ar.score : null;
          var record = ar && has(ar, 'record') ? str(ar.record) : '';
          if (!record && score !== null) {
            for (var k = 0; k < mOpts.length; k++) {
              if (isObject(mOpts[k]) && same(isNum(mOpts[k].score) ? mOpts[k].score : mOpts[k].value, score)) {
                record = str(mOpts[k].label);
                break;
              }
            }
          }
          rows.push({ rowId: str(qr.id), group: str(qr.group), label: str(qr.label), record: record, score: score });
        }
        if (q.tableMode === 'patient-input') {
          return { extras: { header: header, rows: rows }, cells: clone(a.cells) || [], filledCount: a.filledCount };
        }
        return { extras: { header: header, rows: rows } };
      case 'draw':
        var strokes = isNum(a.strokeCount) ? a.strokeCount : 0;
        return {
          label: a.done === true ? '已完成绘制（' + strokes + ' 笔）' : '未完成绘制',
          done: a.done === true,
          strokeCount: strokes,
          image: str(a.image)
        };
      case 'graph':
        return { value: pick(a, GRAPH_KEYS) };
      case 'timed':
        return { value: pick(a, TIMED_KEYS) };
      default:
        return clone(a);
    }
  }

  // ── 远端语言内容 ──────────────────────────────────────

  function setText(target, key, src) {
    if (isObject(src) && typeof src[key] === 'string' && src[key] !== '') target[key] = src[key];
  }

  function relabelOptions(list, srcList) {
    if (!isArray(list) || !isArray(srcList)) return;
    for (var i = 0; i < list.length; i++) {
      if (!isObject(list[i])) continue;
      var s = findOption(srcList, list[i].value);
      if (s) setText(list[i], 'label', s);
    }
  }

  function relabelById(list, srcList, keys) {
    if (!isArray(list) || !isArray(srcList)) return;
    for (var i = 0; i < list.length; i++) {
      if (!isObject(list[i])) continue;
      for (var j = 0; j < srcList.length; j++) {
        var s = srcList[j];
        var sid = isObject(s) ? str(has(s, 'id') ? s.id : s.key) : '';
        if (sid !== '' && sid === str(has(list[i], 'id') ? list[i].id : list[i].key)) {
          for (var k = 0; k < keys.length; k++) setText(list[i], keys[k], s);
          break;
        }
      }
    }
  }

  /** 校验远端内容：对象，含 questions 数组，且每题的 id 都在本地定义中 */
  function checkContent(def, content) {
    if (!isObject(content) || !isArray(content.questions) || content.questions.length === 0) return 'invalid-content';
    for (var i = 0; i < content.questions.length; i++) {
      var cq = content.questions[i];
      if (!isObject(cq) || str(cq.id) === '') return 'invalid-content';
      if (!findQuestion(def, cq.id)) return 'unknown-question';
    }
    return '';
  }

  /** 把远端内容的文字（标题、说明、题干、选项、行列与字段名、建议、区间名）套到本地定义上，计分不变 */
  function mergeContent(base, content) {
    var def = clone(base);
    setText(def, 'title', content);
    setText(def, 'usage', content);
    if (isObject(def.visitMode) && isObject(content.visitMode)) {
      setText(def.visitMode, 'label', content.visitMode);
      relabelOptions(def.visitMode.options, content.visitMode.options);
    }
    var qs = questionsOf(def);
    for (var i = 0; i < content.questions.length; i++) {
      var cq = content.questions[i];
      var q = null;
      for (var j = 0; j < qs.length; j++) if (str(qs[j].id) === str(cq.id)) q = qs[j];
      if (!q) continue;
      setText(q, 'title', cq);
      setText(q, 'hint', cq);
      setText(q, 'unit', cq);
      relabelOptions(q.options, cq.options);
      if (isObject(q.optionsByVisit)) {
        for (var vm in q.optionsByVisit) {
          if (!has(q.optionsByVisit, vm)) continue;
          var src = isObject(cq.optionsByVisit) && isArray(cq.optionsByVisit[vm]) ? cq.optionsByVisit[vm] : cq.options;
          relabelOptions(q.optionsByVisit[vm], src);
        }
      }
      relabelById(q.fields, cq.fields, ['label', 'unit']);
      relabelById(q.headerFields, cq.headerFields, ['label']);
      relabelById(q.rows, cq.rows, ['label', 'group']);
      if (isArray(q.scoringPoints) && isArray(cq.scoringPoints) && cq.scoringPoints.length === q.scoringPoints.length) {
        q.scoringPoints = cq.scoringPoints.slice(0);
      }
      if (isArray(q.adminPoints) && isArray(cq.adminPoints) && cq.adminPoints.length === q.adminPoints.length) {
        q.adminPoints = cq.adminPoints.slice(0);
      }
      if (isObject(q.slider) && isObject(cq.slider)) {
        setText(q.slider, 'minLabel', cq.slider);
        setText(q.slider, 'maxLabel', cq.slider);
      }
      if (isObject(q.draw) && isObject(cq.draw) && isArray(q.draw.steps) && isArray(cq.draw.steps)) {
        for (var s = 0; s < q.draw.steps.length && s < cq.draw.steps.length; s++) {
          if (isObject(q.draw.steps[s])) setText(q.draw.steps[s], 'text', cq.draw.steps[s]);
        }
      }
    }
    var cs = isObject(content.scoring) ? content.scoring : null;
    if (cs && isObject(def.scoring)) {
      if (isArray(cs.advices)) def.scoring.advices = clone(cs.advices);
      var dims = isArray(def.scoring.dimensions) ? def.scoring.dimensions : [];
      var cdims = isArray(cs.dimensions) ? cs.dimensions : [];
      for (var d = 0; d < dims.length; d++) {
        for (var e = 0; e < cdims.length; e++) {
          if (!isObject(cdims[e]) || str(cdims[e].id) !== str(dims[d].id)) continue;
          // 维度名保持不变（结果页按「总分」挑总分维度），只换区间文字
          var rs = isArray(dims[d].ranges) ? dims[d].ranges : [];
          var crs = isArray(cdims[e].ranges) ? cdims[e].ranges : [];
          for (var r = 0; r < rs.length && r < crs.length; r++) {
            setText(rs[r], 'label', crs[r]);
            setText(rs[r], 'conclusion', crs[r]);
          }
        }
      }
    }
    return def;
  }

  // ── 对外 API ──────────────────────────────────────────

  function out(v) {
    return JSON.stringify(v === undefined ? null : v);
  }

  return {
    hasDef: function (id) {
      return has(current, str(parseArg(id, id)));
    },

    /** defs/<id>.js 调用：登记内置定义（对象或 JSON 文本） */
    registerDef: function (def) {
      var d = typeof def === 'string' ? JSON.parse(def) : def;
      if (!isObject(d) || str(d.id) === '') throw new Error('量表定义缺少 id');
      bundled[d.id] = clone(d);
      current[d.id] = clone(d);
      return true;
    },

    /** 阻止提交的题目 id：可见且必填未答，或已答但不合法 */
    validateJSON: function (id, answersJson) {
      var def = getDef(id);
      var st = applyRules(def, parseAnswers(answersJson));
      var bad = [];
      for (var i = 0; i < st.visible.length; i++) {
        var q = st.questions[st.visible[i]];
        var qid = str(q.id);
        var a = st.answers[qid];
        if (isRequired(def, q, st.answers) && !isAnswered(q, a)) bad.push(qid);
        else if (!isValid(q, a, st.answers)) bad.push(qid);
      }
      return out(bad);
    },

    scoreJSON: function (id, answersJson, optsJson) {
      var def = getDef(id);
      var res = computeDimensions(def, parseAnswers(answersJson), parseArg(optsJson, {}));
      return out({ dimensions: res.dimensions });
    },

    buildArchiveJSON: function (id, answersJson, optsJson) {
      var def = getDef(id);
      var opts = parseArg(optsJson, {});
      if (!isObject(opts)) opts = {};
      var visitMode = str(opts.visitMode);
      var res = computeDimensions(def, parseAnswers(answersJson), opts);
      var st = res.state;
      var items = [];
      for (var i = 0; i < st.visible.length; i++) {
        var q = st.questions[st.visible[i]];
        var qid = str(q.id);
        items.push({
          questionId: qid,
          title: str(q.title),
          type: str(q.type),
          answer: archiveAnswer(q, st.answers[qid], visitMode)
        });
      }
      var archive = {
        scaleId: str(def.id),
        title: str(def.title),
        version: def.version === undefined ? 1 : def.version,
        scoringVersion: str(def.scoringVersion || '1'),
        items: items,
        result: { dimensions: res.dimensions }
      };
      if (visitMode) {
        var vmOpts = isObject(def.visitMode) && isArray(def.visitMode.options) ? def.visitMode.options : [];
        var vo = findOption(vmOpts, visitMode);
        archive.visitMode = { value: visitMode, label: vo ? str(vo.label) : visitMode };
      }
      return out(archive);
    },

    /** 规则求值：{answers, visible:[题目下标], answered} */
    prepareJSON: function (id, answersJson) {
      var st = applyRules(getDef(id), parseAnswers(answersJson));
      return out({ answers: st.answers, visible: st.visible, answered: st.answered });
    },

    /** prefillFrom 指向患者上下文的键（patientAge / patientName / ...，也接受 age / name 等简写） */
    prefillJSON: function (id, questionId, contextJson) {
      var def = getDef(id);
      var q = findQuestion(def, questionId);
      if (!q || q.prefillFrom === undefined || q.prefillFrom === null) return out({ found: false, value: null });
      var ctx = parseArg(contextJson, {});
      if (!isObject(ctx)) ctx = {};
      var from = isObject(q.prefillFrom) ? str(q.prefillFrom.key || q.prefillFrom.from) : str(q.prefillFrom);
      var alias = { age: 'patientAge', name: 'patientName', gender: 'patientGender', sex: 'patientGender', birthDate: 'patientBirthDate' };
      var raw = has(ctx, from) ? ctx[from] : (has(alias, from) && has(ctx, alias[from]) ? ctx[alias[from]] : undefined);
      if (raw === undefined || raw === null || str(raw).replace(/\s/g, '') === '') return out({ found: false, value: null });
      var type = str(q.type);
      var value = raw;
      if (type === 'number' || type === 'slider') {
        value = toNumber(raw);
        if (value === null) return out({ found: false, value: null });
        var r = numberRange(q, {});
        if (type === 'number' && !numberOk(value, q.number, r.min, r.max)) return out({ found: false, value: null });
      } else if (type === 'single' || type === 'boolean' || type === 'image') {
        var opts = allOptions(q);
        var o = findOption(opts, raw);
        if (!o) {
          for (var i = 0; i < opts.length; i++) if (isObject(opts[i]) && str(opts[i].label) === str(raw)) o = opts[i];
        }
        if (!o) return out({ found: false, value: null });
        value = o.value;
      } else if (type === 'text') {
        value = str(raw);
      }
      return out({ found: true, value: value });
    },

    answeredJSON: function (id, questionId, answersJson) {
      var def = getDef(id);
      var q = findQuestion(def, questionId);
      if (!q) return out({ answered: false });
      var answers = parseAnswers(answersJson);
      return out({ answered: isAnswered(q, answers[str(q.id)]) });
    },

    requiredJSON: function (id, questionId, answersJson) {
      var def = getDef(id);
      var q = findQuestion(def, questionId);
      if (!q) return out({ required: false });
      var st = applyRules(def, parseAnswers(answersJson));
      if (st.hidden[str(q.id)]) return out({ required: false });
      return out({ required: isRequired(def, q, st.answers) });
    },

    /** 数字题的取值范围 {min,max}（缺的一端为 null）；非数字题为 {} */
    numberRangeJSON: function (id, questionId, answersJson) {
      var def = getDef(id);
      var q = findQuestion(def, questionId);
      if (!q || !isObject(q.number)) return out({});
      return out(numberRange(q, parseAnswers(answersJson)));
    },

    /** 指定场次下的选项数组；题目没有 optionsByVisit 或场次为空时为 null */
    optionsJSON: function (id, questionId, visitModeJson) {
      var def = getDef(id);
      var q = findQuestion(def, questionId);
      if (!q || !isObject(q.optionsByVisit)) return 'null';
      var vm = parseArg(visitModeJson, visitModeJson);
      if (isObject(vm)) vm = vm.visitMode;
      vm = str(vm);
      if (vm === '' || !isArray(q.optionsByVisit[vm])) return 'null';
      return out(q.optionsByVisit[vm]);
    },

    applyRemoteDefJSON: function (id, contentJson, scoringVersion, scoringPackRequired) {
      var key = str(parseArg(id, id));
      var base = bundled[key];
      if (!base) return out({ applied: false, reason: 'unknown-scale' });
      var content;
      try {
        content = typeof contentJson === 'string' ? JSON.parse(contentJson) : contentJson;
      } catch (e) {
        return out({ applied: false, reason: 'invalid-content' });
      }
      var why = checkContent(base, content);
      if (why) return out({ applied: false, reason: why });
      var packRequired = scoringPackRequired === true || str(scoringPackRequired) === 'true';
      var want = str(scoringVersion);
      if (packRequired && want !== str(base.scoringVersion || '1')) {
        return out({ applied: false, reason: 'scoring-version-mismatch' });
      }
      var merged = mergeContent(base, content);
      current[key] = merged;
      return out({ applied: true, def: merged });
    },

    /** 恢复内置定义 */
    resetLocalDefJSON: function (id) {
      var key = str(parseArg(id, id));
      if (!bundled[key]) return out({ reset: false });
      current[key] = clone(bundled[key]);
      return out({ reset: true });
    }
  };
})();
