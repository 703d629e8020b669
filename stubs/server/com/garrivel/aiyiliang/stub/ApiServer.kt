// Stand-in for the real API server (not the production service): an in-process JDK HttpServer + Gson
// answering every path UserApi and ScaleApi call, with seed data and in-memory state, for the tests and
// the start command.
package com.garrivel.aiyiliang.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID

/** 接口替身。[powDifficulty]：挑战要求的前导 0 个数；[assetsDir]：含 scales/defs-json/<id>.json 的 assets 目录。 */
class ApiServer(
    private val port: Int = 0,
    val powDifficulty: Int = 3,
    private val assetsDir: File = File(System.getProperty("stub.assets.dir") ?: "src/main/assets"),
) {
    private class Fail(val status: Int, msg: String) : Exception(msg)
    private class Team(val deptId: String, val deptName: String, val district: String)
    private class User(
        val userCode: String, val realName: String, val phone: String, val pwdMd5: String,
        val teams: List<String>, val expired: Boolean = false, val roleName: String = "医生",
        val employer: String = "", val email: String = "",
    )
    private class Session(val userCode: String, var deptId: String)
    private class Challenge(val text: String, val difficulty: Int, val phone: String, val at: Long)
    private class Sms(val code: String, val scene: String, val at: Long)
    private class Scale(val code: String, val name: String, val categoryId: String)
    private class Window(
        val index: String, val name: String, val sex: String, val dob: LocalDate,
        val deptId: String, val moduleId: String, val moduleTitle: String, val windowId: String,
        val windowTitle: String, val followInDays: Long, val status: String,
        val scales: List<Pair<String, Boolean>>,
    )
    private class Req(val params: Map<String, String>, val header: (String) -> String?, val json: JsonObject?, val session: Session?)

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    // ---- 种子数据 ----
    private val teams = listOf(
        Team("d1", "市第一医院神经内科", "东城区"),
        Team("d2", "市第二医院心理科", "西城区"),
    ).associateBy { it.deptId }
    private val users = linkedMapOf<String, User>().apply {
        val pwd = md5("123456")
        listOf(
            User("doctor1", "王医生", "13800000001", pwd, listOf("d1")),
            User("doctor2", "李医生", "13800000002", pwd, listOf("d1", "d2"), roleName = "主任医师"),
            User("expired1", "赵医生", "13800000003", pwd, listOf("d1"), expired = true),
            User("noteam1", "钱医生", "13800000004", pwd, emptyList(), roleName = "护士"),
        ).forEach { put(it.userCode, it) }
    }
    private val categories = listOf("c-psy" to "精神心理", "c-gen" to "综合评估", "c-neu" to "神经认知")
    private val scales = listOf(
        Scale("phq9", "PHQ-9 抑郁症筛查量表", "c-psy"), Scale("intake", "综合健康评估表", "c-gen"),
        Scale("cog", "认知功能筛查", "c-neu"), Scale("hamd17", "汉密尔顿抑郁量表", "c-psy"),
    )
    private val windowScales = listOf("phq9" to true, "intake" to false, "cog" to false, "hamd17" to false)
    private val windows = listOf(
        Window("P001", "张三", "男", LocalDate.of(1980, 3, 15), "d1", "M01", "抑郁症随访",
            "W001", "基线访视", 0, "待随访", windowScales),
        Window("P002", "李四", "女", LocalDate.of(1966, 7, 2), "d1", "M01", "抑郁症随访",
            "W002", "第4周随访", 3, "随访中", windowScales),
        Window("P003", "王五", "男", LocalDate.of(1992, 11, 20), "d2", "M02", "心理门诊随访",
            "W003", "基线访视", 1, "待随访", listOf("phq9" to true, "hamd17" to false)),
    )

    // ---- 运行状态 ----
    private val sessions = HashMap<String, Session>()
    private val challenges = HashMap<String, Challenge>()
    private val codes = HashMap<String, Sms>()
    private val records = ArrayList<JsonObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: error("server not started")}"

    /** 测试读取已保存的记录（副本，按保存顺序）。 */
    val savedRecords: List<JsonObject> get() = synchronized(lock) { records.map { it.deepCopy() } }

    /** 最近一次发往该手机号的短信验证码（任意场景）。 */
    fun smsCode(phone: String): String? = synchronized(lock) {
        codes.filterKeys { it.startsWith("$phone|") }.values.maxByOrNull { it.at }?.code
    }

    /** 测试直接保存一条记录（与 scale/data/save 相同的表单），返回记录 id。 */
    fun saveRecord(userCode: String, form: JsonObject): String = synchronized(lock) {
        val user = users[userCode] ?: error("unknown user $userCode")
        val w = windows.firstOrNull { it.index == form.s("patientIndex") && it.windowId == form.s("windowId") }
        save(Session(user.userCode, w?.deptId ?: user.teams.firstOrNull().orEmpty()), form).s("uuid")
    }

    fun start(): ApiServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        log("listening on $baseUrl")
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val fullPath = ex.requestURI.path
        val reply = try {
            if (!fullPath.startsWith("$API/")) throw Fail(404, "接口不存在")
            val params = parseForm(ex.requestURI.rawQuery).toMutableMap()
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            var json: JsonObject? = null
            if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json")) {
                json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                    ?: throw Fail(400, "请求体不是 JSON 对象")
                json.entrySet().forEach { (k, v) -> if (v.isJsonPrimitive) params.putIfAbsent(k, v.asString) }
            } else parseForm(body).forEach { (k, v) -> params.putIfAbsent(k, v) }
            val path = fullPath.removePrefix("$API/").trimEnd('/')
            synchronized(lock) {
                val session = ex.requestHeaders.getFirst("iv_token")?.let { sessions[it] }
                if (path !in PUBLIC && session == null) throw Fail(401, "登录状态已过期，请重新登录")
                envelope(200, "", route(path, Req(params, { ex.requestHeaders.getFirst(it) }, json, session)))
            }
        } catch (f: Fail) {
            envelope(f.status, f.message.orEmpty(), null)
        } catch (e: Exception) {
            envelope(500, "服务器内部错误：${e.message}", null)
        }
        log("${ex.requestMethod} ${fullPath.removePrefix(API)} -> ${reply["status"]}${reply.s("msg").let { if (it.isBlank()) "" else " $it" }}")
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, r: Req): JsonElement? = when {
        path == "user/challenge" -> challenge(r)
        path == "user/send/logincode" -> sendCode(r, "login")
        path == "user/send/registercode/check" -> sendCode(r, "register")
        path == "user/login/centers" -> centers(accountUser(r))
        path == "user/login" -> login(accountUser(r), r.p("deptId"), byPassword = true)
        path == "user/login/phone/centers" -> centers(phoneUser(r, consume = false))
        path == "user/login/phone" -> login(phoneUser(r, consume = true), r.p("deptId"), byPassword = false)
        path == "user/phone/register" -> register(r)
        path == "user/mydepts" -> arr(me(r).teams.map { teams.getValue(it) }.map {
            obj("deptId" to it.deptId, "deptName" to it.deptName, "districtName" to it.district)
        })
        path == "user/switch/dept" -> switchDept(r)
        path == "user/delete" -> deleteAccount(r)
        path == "scale/categories" -> arr(categories.map { (id, name) -> obj("uuid" to id, "categoryName" to name) })
        path == "scale/list" -> arr(scales.filter { r.p("categoryId").isBlank() || it.categoryId == r.p("categoryId") }
            .mapIndexed { i, s ->
                obj("uuid" to "scale-${s.code}", "scaleCode" to s.code, "scaleName" to s.name, "categoryId" to s.categoryId,
                    "version" to 1, "status" to "1", "scaleType" to s.categoryId, "scaleOrder" to i + 1)
            })
        path == "scale/mine/patients" -> minePatients(r)
        path == "scale/mine/patient/scales" -> patientScales(r)
        path == "scale/mine/scales" -> mineScales(r)
        path.startsWith("scale/instrument/") -> instrument(path.removePrefix("scale/instrument/"), r.p("locale"))
        path == "scale/data/save" -> save(r.session!!, r.json ?: throw Fail(400, "缺少保存表单"))
        path.startsWith("scale/data/") -> recordDetail(r.session!!, path.removePrefix("scale/data/"))
        else -> throw Fail(404, "接口不存在")
    }

    // ---- 账号 ----

    private fun challenge(r: Req): JsonElement {
        val phone = r.p("phone")
        val id = UUID.randomUUID().toString()
        val text = hex(ByteArray(16).also(random::nextBytes))
        challenges[id] = Challenge(text, powDifficulty, phone, now())
        return obj("challengeId" to id, "challenge" to text, "difficulty" to powDifficulty)
    }

    private fun sendCode(r: Req, scene: String): JsonElement {
        val phone = checkPhone(r.p("phone"))
        // 挑战只能用一次：无论校验成败都作废
        val ch = challenges.remove(r.p("challengeId")) ?: throw Fail(500, "挑战无效或已使用，请重试")
        if (now() - ch.at > TTL) throw Fail(500, "挑战已过期，请重试")
        if (ch.phone.isNotBlank() && ch.phone != phone) throw Fail(500, "挑战与手机号不匹配")
        val nonce = r.p("powNonce")
        if (nonce.isBlank() || !sha256(ch.text + nonce).startsWith("0".repeat(ch.difficulty))) {
            throw Fail(500, "工作量证明校验失败")
        }
        val registered = users.values.any { it.phone == phone }
        if (scene == "login" && !registered) throw Fail(500, "该手机号未注册")
        if (scene == "register" && registered) throw Fail(500, "该手机号已注册")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes["$phone|$scene"] = Sms(code, scene, now())
        log("短信验证码 [$scene] $phone: $code")
        return JsonPrimitive(true)
    }

    private fun checkCode(phone: String, scene: String, code: String, consume: Boolean) {
        val sms = codes["$phone|$scene"]
        if (sms == null || sms.code != code || now() - sms.at > TTL) throw Fail(500, "验证码错误或已过期")
        if (consume) codes.remove("$phone|$scene")
    }

    private fun accountUser(r: Req): User {
        val account = r.p("userCode").trim()
        if (account.isBlank() || r.p("password").isBlank()) throw Fail(500, "请输入账号和密码")
        val user = users[account] ?: users.values.firstOrNull { it.phone == account }
        if (user == null || user.pwdMd5.isBlank() || !user.pwdMd5.equals(r.p("password"), ignoreCase = true)) {
            throw Fail(500, "账号或密码错误")
        }
        return user
    }

    private fun phoneUser(r: Req, consume: Boolean): User {
        val phone = checkPhone(r.p("phone"))
        val user = users.values.firstOrNull { it.phone == phone } ?: throw Fail(500, "该手机号未注册")
        checkCode(phone, "login", r.p("code"), consume)
        return user
    }

    private fun centers(user: User) = arr(user.teams.map { obj("deptId" to it, "deptName" to teams.getValue(it).deptName) })

    private fun login(user: User, deptId: String, byPassword: Boolean): JsonElement {
        // 密码过期只拦账号密码登录：不发令牌，回 expired=true
        if (byPassword && user.expired) return userJson(user, "").apply { addProperty("expired", true) }
        if (deptId.isNotBlank() && deptId !in user.teams) throw Fail(500, "您不属于该团队")
        val dept = deptId.ifBlank { user.teams.firstOrNull().orEmpty() }
        val token = hex(ByteArray(24).also(random::nextBytes))
        sessions[token] = Session(user.userCode, dept)
        return userJson(user, dept).apply { addProperty("token", token); addProperty("iv_token", token) }
    }

    private fun userJson(user: User, deptId: String) = obj(
        "userCode" to user.userCode, "realName" to user.realName, "phone" to user.phone,
        "employer" to user.employer, "email" to user.email, "deptId" to deptId,
        "deptName" to teams[deptId]?.deptName.orEmpty(), "role" to obj("roleName" to user.roleName),
        "expired" to user.expired,
    )

    private fun register(r: Req): JsonElement {
        val phone = checkPhone(r.p("userPhone"))
        val realName = r.p("realName").trim()
        if (realName.isBlank()) throw Fail(500, "请输入真实姓名")
        if (users.values.any { it.phone == phone }) throw Fail(500, "该手机号已注册")
        val email = r.p("email").trim()
        if (email.isNotBlank() && !Regex("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$").matches(email)) throw Fail(500, "邮箱格式不正确")
        checkCode(phone, "register", r.p("phoneCode"), consume = true)
        users[phone] = User(phone, realName, phone, "", emptyList(), employer = r.p("employer").trim(), email = email)
        log("注册新用户 $phone $realName")
        return JsonPrimitive(true)
    }

    private fun me(r: Req): User = users[r.session!!.userCode] ?: throw Fail(401, "登录状态已过期，请重新登录")

    private fun switchDept(r: Req): JsonElement {
        val user = me(r)
        val deptId = r.header("deptId").orEmpty().ifBlank { r.p("deptId") }
        if (deptId !in user.teams) throw Fail(500, "您不属于该团队")
        r.session!!.deptId = deptId
        return userJson(user, deptId)
    }

    private fun deleteAccount(r: Req): JsonElement {
        val user = me(r)
        users.remove(user.userCode)
        sessions.values.removeIf { it.userCode == user.userCode }
        log("注销账号 ${user.userCode}")
        return JsonPrimitive(true)
    }

    // ---- 患者与量表 ----

    private fun minePatients(r: Req): JsonElement {
        val dept = r.session!!.deptId
        val list = windows.filter { it.deptId == dept && (r.p("moduleId").isBlank() || it.moduleId == r.p("moduleId")) }
        val today = LocalDate.now()
        return page(r, list.map { w ->
            obj("patientsIndex" to w.index, "patientsID" to w.index, "patientsName" to w.name, "patientsSex" to w.sex,
                "age" to Period.between(w.dob, today).years.toString(), "patientsDOB" to w.dob.toString(),
                "moduleId" to w.moduleId, "moduleTitle" to w.moduleTitle, "windowId" to w.windowId,
                "windowTitle" to w.windowTitle, "windowFollowDate" to "${today.plusDays(w.followInDays)} 00:00:00",
                "followStatus" to w.status)
        })
    }

    private fun patientScales(r: Req): JsonElement {
        val w = windows.firstOrNull { it.windowId == r.p("windowId") && it.index == r.p("patientIndex") && it.deptId == r.session!!.deptId }
            ?: throw Fail(500, "随访窗口不存在")
        return arr(w.scales.map { (code, required) ->
            val rec = records.lastOrNull { it.s("patientIndex") == w.index && it.s("windowId") == w.windowId && it.s("scaleId") == code }
            obj("scaleId" to code, "scaleCode" to code, "scaleName" to scaleOf(code)?.name.orEmpty(),
                "isRequired" to if (required) 1 else 0, "filled" to (rec != null), "scaleDataId" to rec?.s("uuid").orEmpty(),
                "totalScore" to rec?.let { numText(it["totalScore"]) }.orEmpty(), "resultGrade" to rec?.s("resultGrade").orEmpty(),
                "recordedTime" to rec?.s("recordedTime").orEmpty())
        })
    }

    private fun mineScales(r: Req): JsonElement {
        val start = r.p("startTime").take(10)
        val end = r.p("endTime").take(10)
        val mine = records.filter { rec ->
            val day = rec.s("recordedTime").take(10)
            rec.s("userCode") == r.session!!.userCode && (start.isBlank() || day >= start) && (end.isBlank() || day <= end)
        }.sortedByDescending { it.s("recordedTime") }
        return page(r, mine.map { rec -> rec.deepCopy().apply { remove("answers") } })
    }

    private fun instrument(id: String, localeParam: String): JsonElement {
        scaleOf(id) ?: throw Fail(404, "量表不存在")
        val locale = localeParam.ifBlank { "zh-CN" }
        // 只有 phq9 有仪器内容（中、英）；其他量表只有内置的中文定义，服务端不提供内容
        val locales = if (id == "phq9") listOf("zh-CN", "en-US") else listOf("zh-CN")
        val base = if (id == "phq9") loadDef(id) else null
        val content = when {
            base == null || locale !in locales -> null
            locale == "en-US" -> translate(base.deepCopy()) as JsonObject
            else -> base
        }
        return obj("instrumentId" to id, "instrumentVersion" to (base?.s("version")?.ifBlank { null } ?: "1"),
            "requestedLocale" to locale, "resolvedLocale" to if (content != null) locale else "",
            "availableLocales" to locales, "versionStatus" to "PUBLISHED",
            "scoringVersion" to (base?.s("scoringVersion")?.ifBlank { null } ?: "1"), "scoringPackRequired" to false,
            "contentHash" to content?.let { sha256(it.toString()) }.orEmpty(), "content" to content)
    }

    private fun loadDef(id: String): JsonObject? {
        val f = File(assetsDir, "scales/defs-json/$id.json")
        return if (f.isFile) JsonParser.parseString(f.readText()).asJsonObject else null
    }

    /** 按词典把中文文字换成英文（未收录的原样保留）。 */
    private fun translate(e: JsonElement): JsonElement = when {
        e.isJsonObject -> e.asJsonObject.apply { entrySet().forEach { it.setValue(translate(it.value)) } }
        e.isJsonArray -> e.asJsonArray.apply { for (i in 0 until size()) set(i, translate(get(i))) }
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> EN[e.asString]?.let { JsonPrimitive(it) } ?: e
        else -> e
    }

    // ---- 记录 ----

    private fun save(session: Session, form: JsonObject): JsonObject {
        val user = users[session.userCode] ?: throw Fail(401, "登录状态已过期，请重新登录")
        val w = windows.firstOrNull { it.index == form.s("patientIndex") && it.windowId == form.s("windowId") && it.deptId == session.deptId }
            ?: throw Fail(500, "患者随访窗口不存在")
        val scale = scaleOf(form.s("scaleId")) ?: throw Fail(500, "量表不存在")
        if (form["answers"]?.isJsonObject != true) throw Fail(500, "缺少作答数据")
        val time = form.s("recordedTime").ifBlank { LocalDateTime.now().format(TIME) }
        runCatching { LocalDateTime.parse(time.take(19).replace('T', ' '), TIME) }.getOrElse { throw Fail(500, "填写时间格式错误") }
        val rec = form.deepCopy().apply {
            addProperty("uuid", UUID.randomUUID().toString())
            addProperty("recordedTime", time)
            addProperty("scaleName", scale.name)
            addProperty("patientName", w.name)
            addProperty("moduleId", w.moduleId)
            addProperty("userCode", user.userCode)
            addProperty("reporter", user.realName)
            addProperty("deptId", w.deptId)
            addProperty("createTime", LocalDateTime.now().format(TIME))
        }
        records.add(rec)
        log("保存记录 ${rec.s("uuid")} ${scale.code} ${w.name} 总分=${numText(rec["totalScore"])} ${rec.s("resultGrade")}")
        return obj("uuid" to rec.s("uuid"), "scaleDataId" to rec.s("uuid"))
    }

    private fun recordDetail(session: Session, id: String): JsonElement {
        val rec = records.firstOrNull { it.s("uuid") == id && (it.s("deptId") == session.deptId || it.s("userCode") == session.userCode) }
            ?: throw Fail(500, "记录不存在")
        // 保存的表单原样返回：scaleData 为表单头（含 patientsName、reporter），answers 为归档，results 为指标行
        val scaleData = rec.deepCopy().apply { remove("answers"); remove("results"); addProperty("patientsName", rec.s("patientName")) }
        return obj("scaleData" to scaleData, "answers" to rec["answers"], "results" to (rec["results"] ?: JsonArray()))
    }

    // ---- 工具 ----

    private fun scaleOf(code: String) = scales.firstOrNull { it.code == code }

    private fun page(r: Req, all: List<JsonObject>): JsonObject {
        val index = r.p("pageIndex").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = r.p("pageSize").toIntOrNull()?.coerceAtLeast(1) ?: 20
        return obj("records" to all.drop((index - 1) * size).take(size), "total" to all.size)
    }

    private fun checkPhone(phone: String): String =
        phone.trim().takeIf { Regex("^1\\d{10}$").matches(it) } ?: throw Fail(500, "手机号格式不正确")

    private fun Req.p(key: String): String = params[key].orEmpty()

    private fun envelope(status: Int, msg: String, data: JsonElement?) = obj("status" to status, "msg" to msg, "data" to data)

    private fun log(msg: String) = println("[stub-api] $msg")

    companion object {
        const val API = "/api/v1/webconsole"
        private const val TTL = 5 * 60 * 1000L
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val PUBLIC = setOf(
            "user/challenge", "user/send/logincode", "user/login/centers", "user/login", "user/login/phone/centers",
            "user/login/phone", "user/send/registercode/check", "user/phone/register",
        )

        /** phq9 的英文版文字（键为 defs-json/phq9.json 里的中文）。 */
        private val EN = mapOf(
            "PHQ-9 抑郁症筛查量表" to "Patient Health Questionnaire-9 (PHQ-9)",
            "在过去两周里，您有多少时间受到以下问题的困扰？请按实际情况选择。" to
                "Over the last 2 weeks, how often have you been bothered by any of the following problems? Choose the answer that fits.",
            "做事时提不起劲或没有兴趣" to "Little interest or pleasure in doing things",
            "感到心情低落、沮丧或绝望" to "Feeling down, depressed, or hopeless",
            "入睡困难、睡不安稳或睡眠过多" to "Trouble falling or staying asleep, or sleeping too much",
            "感觉疲倦或没有活力" to "Feeling tired or having little energy",
            "食欲不振或吃太多" to "Poor appetite or overeating",
            "觉得自己很糟，或觉得自己很失败，或让自己或家人失望" to
                "Feeling bad about yourself, or that you are a failure or have let yourself or your family down",
            "对事物专注有困难，例如阅读报纸或看电视时" to
                "Trouble concentrating on things, such as reading the newspaper or watching television",
            "动作或说话速度缓慢到别人已经察觉？或正好相反，烦躁或坐立不安、动来动去的情况更胜于平常" to
                "Moving or speaking so slowly that other people could have noticed? Or the opposite, being so fidgety or restless that you have been moving around a lot more than usual",
            "有不如死掉或用某种方式伤害自己的念头" to "Thoughts that you would be better off dead, or of hurting yourself in some way",
            "完全不会" to "Not at all",
            "好几天" to "Several days",
            "一半以上的天数" to "More than half the days",
            "几乎每天" to "Nearly every day",
            "无抑郁" to "None",
            "轻度抑郁" to "Mild depression",
            "中度抑郁" to "Moderate depression",
            "中重度抑郁" to "Moderately severe depression",
            "重度抑郁" to "Severe depression",
        )

        private fun now() = System.currentTimeMillis()
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun md5(s: String) = hex(MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)))
        private fun sha256(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

        private fun parseForm(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        private fun JsonObject.s(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

        /** 数值去掉多余的 .0；非数值按原文。 */
        private fun numText(e: JsonElement?): String {
            if (e == null || !e.isJsonPrimitive) return ""
            val d = e.asString.toDoubleOrNull() ?: return e.asString
            return if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
        }

        private fun js(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> arr(v)
            else -> JsonPrimitive(v.toString())
        }

        private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, js(v)) } }
        private fun arr(items: List<*>) = JsonArray().apply { items.forEach { add(js(it)) } }

        /** 单独启动：端口取 args[0]，默认 8085；打印地址后一直运行。 */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(port = args.getOrNull(0)?.toIntOrNull() ?: 8085).start()
            println("Stand-in API server (not the real service) at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
