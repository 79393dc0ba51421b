/*
 * 「AI 医生」服务器的替身（stand-in），供 Robolectric 测试和启动命令使用，不是真正的服务器。
 * 只实现 App 实际调用的接口（HTTP + WebSocket），所有数据都存在内存里。
 * AI 部分（医生回复、专家意见、问诊报告、观察报告、语音转文字）都是简单的替代实现：
 * 文字全部由收到的内容拼出来（消息原文及其中的症状关键词、成员资料、问卷答案、WAV 的时长和音量等），
 * 没有任何模型。
 */
package stubs

import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.sqrt

class DoctorServer {
    private class HttpError(val code: Int, msg: String) : Exception(msg)
    private class Session(
        val id: Int, val owner: String, val title: String, val memberId: Int, val type: String, val createdAt: String
    ) {
        var status = "active"; var report = ""; var risk = ""
        val msgs = mutableListOf<JSONObject>()
    }
    private class Report(
        val id: Int, val owner: String, val title: String, val createdAt: String,
        val summary: String, val risk: String, val memberId: Int
    )
    /** 抽题题库的一题：选项下标 >= riskFrom 视为有风险的回答 */
    private class Q(val id: Int, val category: String, val text: String, val options: List<String>, val riskFrom: Int)
    /** 症状问卷的一项：勾选后指向若干候选疾病，emergency 为急症信号 */
    private class Item(val id: Int, val text: String, val diseases: List<String>, val emergency: Boolean = false)
    private class Scale(
        val kind: String, val title: String, val topic: String, val clinic: String,
        val intro: String, val questions: List<String>, val options: List<String>
    )

    private val emergencyWords = listOf("胸痛", "呼吸困难", "昏迷", "大出血", "抽搐")
    private val symptomWords = listOf(
        "头痛", "头疼", "腹痛", "肚子疼", "发烧", "发热", "咳嗽", "头晕", "恶心", "呕吐",
        "腹泻", "乏力", "失眠", "皮疹", "瘙痒", "心慌", "疼", "痛"
    )
    private val fields = listOf(
        "name", "gender", "conditions", "allergies", "medications", "relation", "family_history",
        "surgery_history", "blood_type", "smoking", "drinking", "phone", "address"
    )
    private val bank = listOf(
        Q(1, "睡眠", "最近一个月您的睡眠质量如何？", listOf("很好", "一般", "经常失眠", "几乎每晚都睡不好"), 2),
        Q(2, "饮食", "您平时吃早餐吗？", listOf("每天都吃", "偶尔不吃", "经常不吃"), 2),
        Q(3, "运动", "您每周运动30分钟以上的次数？", listOf("3次以上", "1-2次", "几乎不运动"), 2),
        Q(4, "血压", "最近一次测量的血压结果？", listOf("正常", "没量过", "偏高"), 2),
        Q(5, "吸烟", "您是否吸烟？", listOf("不吸烟", "已戒烟", "每天吸烟"), 2),
        Q(6, "情绪", "最近两周您感到心情低落的频率？", listOf("几乎没有", "有几天", "一半以上的时间", "几乎每天"), 2),
        Q(7, "饮酒", "您每周饮酒的次数？", listOf("不喝酒", "1-2次", "3次以上"), 2),
        Q(8, "体重", "近三个月您的体重变化？", listOf("基本不变", "明显增加", "无故明显下降"), 1)
    )
    private val sections = listOf(
        "全身症状" to listOf(
            Item(1, "发热（体温≥37.3℃）", listOf("感冒", "肺炎")),
            Item(2, "乏力、没精神", listOf("贫血", "甲状腺功能减退")),
            Item(3, "口渴、多尿、体重下降", listOf("糖尿病"))
        ),
        "呼吸与心血管" to listOf(
            Item(4, "咳嗽、咳痰", listOf("感冒", "支气管炎", "肺炎")),
            Item(5, "胸痛或胸口压迫感", listOf("冠心病"), true),
            Item(6, "呼吸困难、喘不上气", listOf("哮喘", "心力衰竭", "肺炎"), true),
            Item(7, "心慌、心跳不齐", listOf("心律失常"))
        ),
        "消化系统" to listOf(
            Item(8, "腹痛", listOf("胃炎", "阑尾炎")),
            Item(9, "腹泻", listOf("肠胃炎")),
            Item(10, "黑便或呕血", listOf("消化道出血"), true)
        ),
        "神经与情绪" to listOf(
            Item(11, "头痛", listOf("偏头痛", "高血压")),
            Item(12, "头晕", listOf("高血压", "贫血")),
            Item(13, "一侧手脚无力或口角歪斜", listOf("脑卒中"), true),
            Item(14, "失眠、情绪低落", listOf("焦虑", "抑郁"))
        )
    )
    private val items = sections.flatMap { it.second }
    private val severity = mapOf(
        "感冒" to 1, "肠胃炎" to 1, "胃炎" to 1, "偏头痛" to 1, "支气管炎" to 2, "贫血" to 2, "焦虑" to 2,
        "抑郁" to 2, "甲状腺功能减退" to 2, "糖尿病" to 2, "高血压" to 2, "心律失常" to 2,
        "哮喘" to 2, "肺炎" to 3, "冠心病" to 3, "心力衰竭" to 3, "阑尾炎" to 3, "消化道出血" to 3, "脑卒中" to 3
    )
    private val freq = listOf("完全没有", "有几天", "一半以上的天数", "几乎每天")
    private val scales = listOf(
        Scale("phq", "情绪自评", "情绪低落", "精神心理科", "过去两周里，以下情况出现的频率如何？",
            listOf("做事时提不起劲或没有兴趣", "感到心情低落、沮丧或绝望", "感觉疲倦或没有活力", "觉得自己很糟糕或让家人失望"), freq),
        Scale("gad", "焦虑自评", "焦虑", "精神心理科", "过去两周里，以下情况出现的频率如何？",
            listOf("感到紧张、不安或烦躁", "不能停止或控制担忧", "对各种事情担忧过多"), freq),
        Scale("sleep", "睡眠自评", "睡眠问题", "睡眠门诊", "过去一个月里，以下情况出现的频率如何？",
            listOf("躺下后30分钟以上才能入睡", "夜里醒来或早醒后难以再睡", "白天困倦、精力不足"),
            listOf("从不", "偶尔", "经常", "几乎每晚"))
    )

    private val lock = Any()
    private val server = MockWebServer()
    private var base = ""
    private var seq = 0
    private var lastMs = 0L
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
    private val passwords = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val members = LinkedHashMap<Int, Pair<String, JSONObject>>()
    private val sessions = LinkedHashMap<Int, Session>()
    private val reports = mutableListOf<Report>()
    private val answered = HashMap<String, MutableSet<Int>>()
    private val files = HashMap<String, ByteArray>()
    private var release: JSONObject? = null
    private var apk: ByteArray? = null
    private val openSockets = HashSet<WebSocket>()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(lock) { route(request) }
            } catch (e: HttpError) {
                json(e.code, JSONObject().put("detail", e.message))
            } catch (e: Exception) {
                json(400, JSONObject().put("detail", "请求有误：${e.message}"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}"
        return base
    }

    fun shutdown() {
        // 先断开仍连着的 WebSocket，否则 MockWebServer 会一直等它们结束
        synchronized(lock) { openSockets.toList().also { openSockets.clear() } }.forEach { it.close(1001, "服务器关闭") }
        server.shutdown()
    }

    /** Runs [block] while every request waits, so a test knows which of the app's threads answers first. */
    fun <T> holding(block: () -> T): T = synchronized(lock) { block() }

    fun publishRelease(versionCode: Int, versionName: String, note: String, force: Boolean, apk: ByteArray) {
        synchronized(lock) {
            release = JSONObject().put("available", true).put("version_code", versionCode)
                .put("version_name", versionName).put("note", note).put("force", force)
            this.apk = apk
        }
    }

    // ================= HTTP =================
    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        when (seg.firstOrNull()) {
            "ws" -> return MockResponse().withWebSocketUpgrade(
                wsListener(seg.getOrNull(1)?.toIntOrNull() ?: 0, tokens[url.queryParameter("token") ?: ""]))
            "files" -> {
                val name = seg.getOrNull(1) ?: ""
                val b = files[name] ?: throw HttpError(404, "文件不存在")
                return MockResponse().setHeader("Content-Type", mime(name)).setBody(Buffer().write(b))
            }
            "api" -> {}
            else -> throw HttpError(404, "接口不存在")
        }
        val s = seg.drop(1)
        val key = (r.method ?: "GET") + " " + s.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val id = s.getOrNull(1)?.toIntOrNull() ?: 0
        when (key) {
            "POST register", "POST login" -> return auth(form(r), key == "POST register")
            "GET app-version" -> return json(200, release ?: JSONObject().put("available", false))
            "GET app-download" -> {
                val b = apk ?: throw HttpError(404, "暂无可下载的安装包")
                return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(b))
            }
        }
        val user = tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""]
            ?: throw HttpError(401, "未登录或登录已失效")
        val memberParam = url.queryParameter("member_id")?.toIntOrNull() ?: 0
        return json(200, when (key) {
            "GET profiles" -> JSONArray(members.values.filter { it.first == user }.map { it.second })
            "POST profiles" -> createMember(user, form(r))
            "PATCH profiles/#" -> updateMember(member(user, id), JSONObject(r.body.readUtf8()))
            "DELETE profiles/#" -> { member(user, id); members.remove(id); JSONObject().put("ok", true) }
            "GET sessions" -> JSONArray(sessions.values.filter { it.owner == user }
                .sortedByDescending { it.createdAt }.map { sessionJson(it) })
            "POST sessions" -> createSession(user, form(r))
            "DELETE sessions/#" -> {
                val se = session(user, id)
                if (se.status == "active" && url.queryParameter("confirm") != "1")
                    throw HttpError(400, "会话进行中，需确认删除")
                sessions.remove(id); JSONObject().put("ok", true)
            }
            "GET sessions/#/messages" -> JSONArray(session(user, id).msgs)
            "POST sessions/#/finish" -> finish(session(user, id)).let {
                JSONObject().put("report", it.report).put("risk_level", it.risk)
            }
            "GET reports" -> reportsOf(user)
            "GET survey/v2/pick" -> pick(user, memberParam)
            "POST survey/v2/submit" -> submitPick(user, JSONObject(r.body.readUtf8()))
            "GET survey" -> surveyPaper(user, memberParam)
            "POST survey/submit" -> submitSurvey(user, JSONObject(r.body.readUtf8()))
            "GET screenings" -> JSONArray(scales.map {
                JSONObject().put("kind", it.kind).put("title", it.title).put("question_count", it.questions.size)
            })
            "POST upload" -> upload(form(r))
            "POST asr" -> asr(form(r))
            else -> when {
                s.size == 2 && key.startsWith("GET screenings/") -> scale(s[1]).let { sc ->
                    JSONObject().put("kind", sc.kind).put("title", sc.title).put("intro", sc.intro)
                        .put("questions", JSONArray(sc.questions.map {
                            JSONObject().put("q", it).put("options", JSONArray(sc.options))
                        }))
                }
                s.size == 3 && key.startsWith("POST screenings/") && s[2] == "submit" ->
                    submitScale(user, scale(s[1]), JSONObject(r.body.readUtf8()))
                else -> throw HttpError(404, "接口不存在")
            }
        })
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    /** multipart/form-data → 字段名 to (文件名, 内容) */
    private fun form(r: RecordedRequest): Map<String, Pair<String, ByteArray>> {
        val boundary = (r.getHeader("Content-Type") ?: "").substringAfter("boundary=", "").substringBefore(";").trim('"', ' ')
        if (boundary.isEmpty()) throw HttpError(400, "需要 multipart 表单")
        val out = HashMap<String, Pair<String, ByteArray>>()
        val reader = MultipartReader(r.body, boundary)
        while (true) {
            val part = reader.nextPart() ?: break
            val cd = part.headers["Content-Disposition"] ?: ""
            val bytes = part.body.readByteArray()
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
            out[name] = (Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: "") to bytes
        }
        return out
    }

    private fun Map<String, Pair<String, ByteArray>>.text(k: String) = this[k]?.second?.toString(Charsets.UTF_8) ?: ""

    private fun JSONObject.s(k: String) = if (isNull(k)) "" else opt(k).toString()

    private fun now(): String {
        lastMs = maxOf(System.currentTimeMillis(), lastMs + 1)
        return fmt.format(Date(lastMs))
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun mime(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "wav" -> "audio/wav"; else -> "image/jpeg"
    }

    private fun auth(f: Map<String, Pair<String, ByteArray>>, register: Boolean): MockResponse {
        val u = f.text("username").trim()
        val p = f.text("password")
        if (u.isEmpty() || p.isEmpty()) throw HttpError(400, "用户名和密码不能为空")
        if (register) {
            if (u in passwords) throw HttpError(400, "用户名「$u」已被注册")
            passwords[u] = p
        } else if (passwords[u] != p) throw HttpError(400, "用户名或密码错误")
        val t = token()
        tokens[t] = u
        return json(200, JSONObject().put("token", t))
    }

    // ================= 成员 =================
    private fun member(user: String, id: Int) = memberOrNull(user, id) ?: throw HttpError(404, "成员不存在")

    private fun memberOrNull(user: String, id: Int) = members[id]?.takeIf { it.first == user }?.second

    private fun nameOf(user: String, id: Int, given: String = "") =
        given.trim().ifEmpty { memberOrNull(user, id)?.s("name") ?: "" }.ifEmpty { "家人" }

    private fun ageOf(m: JSONObject?): Int? =
        if (m == null || m.isNull("birth_year")) null else Calendar.getInstance().get(Calendar.YEAR) - m.getInt("birth_year")

    private fun year(v: Any?): Any = when (v) {
        is Number -> v.toInt()
        null, JSONObject.NULL -> JSONObject.NULL
        else -> v.toString().trim().toIntOrNull() ?: JSONObject.NULL
    }

    private fun createMember(user: String, f: Map<String, Pair<String, ByteArray>>): JSONObject {
        if (f.text("name").isBlank()) throw HttpError(400, "成员姓名不能为空")
        val id = ++seq
        val m = JSONObject().put("id", id)
        for (k in fields) m.put(k, f.text(k).trim())
        m.put("birth_year", year(f.text("birth_year")))
        members[id] = user to m
        return m
    }

    private fun updateMember(m: JSONObject, body: JSONObject): JSONObject {
        if (body.has("name") && body.s("name").isBlank()) throw HttpError(400, "成员姓名不能为空")
        for (k in fields) if (body.has(k)) m.put(k, body.s(k).trim())
        if (body.has("birth_year")) m.put("birth_year", year(body.opt("birth_year")))
        return m
    }

    // ================= 会话 / 报告 =================
    private fun session(user: String, id: Int) =
        sessions[id]?.takeIf { it.owner == user } ?: throw HttpError(404, "会话不存在")

    private fun createSession(user: String, f: Map<String, Pair<String, ByteArray>>): JSONObject {
        val id = ++seq
        val type = if (f.text("session_type") == "screen") "screen" else "consult"
        val title = f.text("title").trim().ifEmpty { if (type == "screen") "健康闲聊" else "AI问诊" }
        sessions[id] = Session(id, user, title, f.text("member_id").trim().toIntOrNull() ?: 0, type, now())
        return JSONObject().put("id", id)
    }

    private fun sessionJson(s: Session) = JSONObject().put("id", s.id).put("title", s.title)
        .put("created_at", s.createdAt).put("status", s.status).put("report", s.report)
        .put("risk_level", s.risk).put("member_id", s.memberId).put("session_type", s.type)

    private fun addReport(user: String, title: String, summary: String, risk: String, memberId: Int): Int {
        val id = ++seq
        reports += Report(id, user, title, now(), summary, risk, memberId)
        return id
    }

    private fun reportsOf(user: String): JSONArray {
        val done = sessions.values.filter { it.owner == user && it.status == "finished" && it.report.isNotEmpty() }
            .map { Report(it.id, user, it.title, it.createdAt, it.report, it.risk, it.memberId) to "finished" }
        val list = done + reports.filter { it.owner == user }.map { it to "screening" }
        return JSONArray(list.sortedByDescending { it.first.createdAt }.map { (r, status) ->
            JSONObject().put("id", r.id).put("title", r.title).put("created_at", r.createdAt).put("status", status)
                .put("report_summary", r.summary).put("risk_level", r.risk).put("member_id", r.memberId)
        })
    }

    private fun msg(role: String, content: String, photo: String, voice: String) = JSONObject().put("id", ++seq)
        .put("role", role).put("content", content).put("photo_path", photo).put("voice_text", voice).put("created_at", now())

    /** 文字中出现的急症/症状关键词；被更长的已命中词包含的短词（如「胸痛」里的「痛」）不重复列出 */
    private fun keywords(text: String): List<String> {
        val found = (emergencyWords + symptomWords).filter { text.contains(it) }
        return found.filter { w -> found.none { it != w && it.contains(w) } }
    }

    private fun riskOf(kws: List<String>) = when {
        kws.any { it in emergencyWords } -> "high"
        kws.isNotEmpty() -> "medium"
        else -> "low"
    }

    private fun cn(risk: String) = when (risk) { "high" -> "高风险"; "medium" -> "中风险"; else -> "低风险" }

    private fun advice(kws: List<String>): String {
        val em = kws.filter { it in emergencyWords }
        return when {
            em.isNotEmpty() -> "其中「${em.joinToString("、")}」属于急症信号，请立即拨打120或尽快到急诊就医！"
            kws.isNotEmpty() -> "识别到的症状：${kws.joinToString("、")}。建议先注意休息、多喝水并记录症状变化；如持续超过3天或加重，请及时到医院就诊。"
            else -> "暂未识别到明确的症状，请补充具体部位、程度和持续时间。"
        }
    }

    private fun photoInfo(url: String): String {
        val name = url.substringAfterLast('/')
        return files[name]?.let { "$name，${it.size}字节" } ?: url
    }

    private fun describe(m: JSONObject) = when {
        m.s("content").isNotEmpty() -> m.s("content")
        m.s("voice_text").isNotEmpty() -> "[语音] ${m.s("voice_text")}"
        else -> "[照片] ${photoInfo(m.s("photo_path"))}"
    }

    private fun userMsgs(s: Session) = s.msgs.filter { it.getString("role") == "user" }

    private fun allText(users: List<JSONObject>) =
        users.map { it.s("content").ifEmpty { it.s("voice_text") } }.filter { it.isNotEmpty() }.joinToString("；")

    /** 结束会话：由全部用户消息生成报告和风险等级（/finish 与三轮后的会诊共用） */
    private fun finish(s: Session): Session {
        val users = userMsgs(s)
        val m = memberOrNull(s.owner, s.memberId)
        val name = nameOf(s.owner, s.memberId)
        val kws = keywords(allText(users))
        val risk = riskOf(kws)
        s.report = buildString {
            append("【问诊报告】${s.title}\n就诊成员：$name${ageOf(m)?.let { "，${it}岁" } ?: ""}\n")
            append("主诉记录（共 ${users.size} 条）：\n")
            if (users.isEmpty()) append("（本次会话没有用户描述）\n")
            users.forEachIndexed { i, u -> append("${i + 1}. ${describe(u)}\n") }
            append("识别关键词：${kws.joinToString("、").ifEmpty { "无" }}\n风险等级：${cn(risk)}\n建议：${advice(kws)}")
            m?.s("allergies")?.takeIf { it.isNotEmpty() }?.let { append("\n提示：${name}有过敏史「$it」，就医用药时请告知医生。") }
        }
        s.risk = risk
        s.status = "finished"
        return s
    }

    // ================= WebSocket =================
    private fun frame(type: String, content: String) = JSONObject().put("type", type).put("content", content)

    private fun wsListener(sid: Int, user: String?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val ok = synchronized(lock) { openSockets += webSocket; user != null && sessions[sid]?.owner == user }
            if (!ok) webSocket.send(frame("error", "会话不存在或登录已失效").toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { openSockets -= webSocket }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { openSockets -= webSocket }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val out = try {
                synchronized(lock) { onText(sid, user, JSONObject(text)) }
            } catch (e: Exception) {
                listOf(frame("error", "消息格式错误：${e.message}"))
            }
            out.forEach { webSocket.send(it.toString()) }
        }
    }

    private fun onText(sid: Int, user: String?, o: JSONObject): List<JSONObject> {
        val s = sessions[sid]?.takeIf { user != null && it.owner == user }
            ?: return listOf(frame("error", "会话不存在或登录已失效"))
        if (o.optString("type") != "text") return emptyList()
        if (s.status == "finished") return listOf(frame("error", "会话已结束，请新建会话"))
        val content = o.optString("content").trim()
        val voice = o.optString("voice_text").trim()
        val photo = o.optString("photo_path").trim()
        if (content.isEmpty() && voice.isEmpty() && photo.isEmpty()) return listOf(frame("error", "消息内容为空"))
        s.msgs += msg("user", content, photo, voice)
        val users = userMsgs(s)
        val text = content.ifEmpty { voice }
        val kws = keywords(text)
        val reply = if (s.type == "screen") screenReply(s, users, text, photo, kws) else consultReply(s, content, voice, photo, kws)
        s.msgs += msg("assistant", reply, "", "")
        // 急症不走流式：整条回复随 done 立即发出
        val urgent = s.type != "screen" && kws.any { it in emergencyWords }
        val out = (if (urgent) emptyList() else reply.chunked((reply.length + 3) / 4).map { frame("token", it) })
            .toMutableList<JSONObject>()
        if (s.type == "screen") {
            out += JSONObject().put("type", "done").put("reply", reply).put("screen", true)
            return out
        }
        out += JSONObject().put("type", "done").put("reply", reply)
            .put("opinions", JSONArray(opinions(s, text.ifEmpty { "照片" }, kws)))
            .put("is_emergency", urgent)
        if (users.size == 3) {
            val all = allText(users)
            out += frame("consulting", "正在调用专家团会诊…")
            out += JSONObject().put("type", "opinions").put("content", JSONArray(opinions(s, all.ifEmpty { "照片" }, keywords(all))))
            finish(s)
            out += JSONObject().put("type", "consultation_done").put("reply", s.report).put("verdict", s.risk)
        }
        return out
    }

    private fun consultReply(s: Session, content: String, voice: String, photo: String, kws: List<String>): String {
        val name = nameOf(s.owner, s.memberId)
        return buildString {
            if (photo.isNotEmpty()) append("已收到${name}的照片（${photoInfo(photo)}）。照片只能作为参考，")
            if (voice.isNotEmpty()) append("听到您的语音：「$voice」。")
            if (content.isNotEmpty()) append("您描述${name}的情况：「$content」。")
            append(advice(kws))
        }
    }

    private fun opinions(s: Session, said: String, kws: List<String>): List<String> {
        val m = memberOrNull(s.owner, s.memberId)
        val em = kws.filter { it in emergencyWords }
        val short = said.take(30)
        return listOf(
            "全科医生：" + if (kws.isEmpty()) "「$short」中暂未提到具体症状，建议补充部位、程度和持续时间。"
            else "针对「$short」，重点关注${kws.joinToString("、")}，建议记录出现时间和诱因。",
            "内科医生：结合${nameOf(s.owner, s.memberId)}的既往病史（${m?.s("conditions").orEmpty().ifEmpty { "未登记" }}）" +
                "和用药（${m?.s("medications").orEmpty().ifEmpty { "未登记" }}），评估为${cn(riskOf(kws))}。",
            "急诊科医生：" + if (em.isNotEmpty()) "「${em.joinToString("、")}」需要立即就医，不要等待。"
            else "暂无急症信号，可先居家观察；如出现${emergencyWords.take(2).joinToString("、")}等情况请立即就医。"
        )
    }

    private fun screenReply(s: Session, users: List<JSONObject>, text: String, photo: String, kws: List<String>): String =
        buildString {
            append("谢谢你和我聊这些：「${text.ifEmpty { "照片 " + photoInfo(photo) }}」。")
            append(if (kws.isEmpty()) "最近吃饭、睡觉和精神状态怎么样？" else "你提到了${kws.joinToString("、")}，这种情况持续多久了？")
            if (users.size >= 2) {
                val k = keywords(allText(users))
                append("\n\n【健康闲聊观察报告】\n聊天对象：${nameOf(s.owner, s.memberId)}\n已聊 ${users.size} 条：\n")
                users.forEachIndexed { i, u -> append("${i + 1}. ${describe(u)}\n") }
                append("留意到：${k.joinToString("、").ifEmpty { "暂未提到明显不适" }}\n初步印象：${cn(riskOf(k))}。${advice(k)}")
            }
        }

    // ================= 抽题问卷 v2 =================
    private fun pick(user: String, mid: Int): JSONObject {
        val done = answered["$user/$mid"] ?: emptySet<Int>()
        val qs = bank.filter { it.id !in done }.take(5).map {
            JSONObject().put("id", it.id).put("category", it.category).put("question", it.text).put("options", JSONArray(it.options))
        }
        return JSONObject().put("batch_id", token()).put("total", bank.size).put("questions", JSONArray(qs))
    }

    private fun submitPick(user: String, j: JSONObject): JSONObject {
        val mid = j.optInt("member_id")
        val name = nameOf(user, mid, j.optString("member_name"))
        val arr = j.optJSONArray("answers") ?: JSONArray()
        val rows = (0 until arr.length()).mapNotNull { i ->
            val a = arr.getJSONObject(i)
            bank.find { it.id == a.optInt("id") }?.let { it to a.optString("choice") }
        }
        answered.getOrPut("$user/$mid") { HashSet() } += rows.map { it.first.id }
        val risky = rows.filter { (q, c) -> q.options.indexOf(c) >= q.riskFrom }
        val risk = when { risky.size >= 3 -> "high"; risky.isNotEmpty() -> "medium"; else -> "low" }
        val report = buildString {
            append("健康初筛报告·$name\n本次作答 ${rows.size} 题：\n")
            rows.forEachIndexed { i, r ->
                append("${i + 1}. [${r.first.category}] ${r.first.text} —— ${r.second.ifEmpty { "未作答" }}${if (r in risky) "（需关注）" else ""}\n")
            }
            append(if (risky.isEmpty()) "各项回答未见明显风险，请继续保持良好习惯。"
            else "需关注 ${risky.size} 项：${risky.joinToString("、") { it.first.category }}。建议从这些方面调整生活习惯，必要时咨询医生。")
            append("\n风险等级：${cn(risk)}")
        }
        val id = addReport(user, "健康初筛·$name", report, risk, mid)
        return JSONObject().put("id", id).put("batch_id", j.optString("batch_id")).put("answer_count", rows.size).put("report", report)
    }

    // ================= 症状问卷 =================
    private fun surveyPaper(user: String, mid: Int): JSONObject {
        val m = memberOrNull(user, mid)
        return JSONObject().put("gender", m?.s("gender") ?: "").put("age", ageOf(m) ?: JSONObject.NULL)
            .put("sections", JSONArray(sections.map { (t, list) ->
                JSONObject().put("title", t).put("items", JSONArray(list.map { JSONObject().put("id", it.id).put("text", it.text) }))
            })).put("total_items", items.size)
    }

    private fun submitSurvey(user: String, j: JSONObject): JSONObject {
        val mid = j.optInt("member_id")
        val name = nameOf(user, mid, j.optString("member_name"))
        val arr = j.optJSONArray("answers") ?: JSONArray()
        val ids = (0 until arr.length()).map { arr.optInt(it) }.toSet()
        val checked = items.filter { it.id in ids }
        val em = checked.filter { it.emergency }.map { it.text }
        val cands = checked.flatMap { it.diseases }.distinct()
            .map { d -> d to checked.filter { d in it.diseases }.map { it.text } }
            .sortedWith(compareByDescending<Pair<String, List<String>>> { it.second.size }.thenByDescending { severity[it.first] ?: 1 })
        val risk = when {
            em.isNotEmpty() -> "high"
            cands.any { (severity[it.first] ?: 1) >= 3 || it.second.size >= 2 } -> "medium"
            else -> "low"
        }
        val label = when {
            risk == "high" -> "存在急症信号"
            risk == "medium" -> "建议近期就医"
            checked.isEmpty() -> "未勾选症状"
            else -> "症状较轻"
        }
        val conclusion = if (checked.isEmpty()) "${name}本次没有勾选任何症状，暂未发现需要关注的问题。" else buildString {
            append("${name}本次勾选了 ${checked.size} 项症状：${checked.joinToString("") { "「${it.text}」" }}。")
            if (em.isNotEmpty()) append("其中「${em.joinToString("、")}」属于急症信号，请立即拨打120或到急诊就医。")
            append("可能相关的情况：${cands.take(3).joinToString("、") { "${it.first}（命中${it.second.size}项）" }}。")
            append(when (risk) {
                "high" -> ""
                "medium" -> "建议近期到医院就诊，进一步检查排除${cands.first().first}。"
                else -> "症状较轻，可先居家观察，注意休息；加重时请及时就医。"
            })
        }
        val id = addReport(user, "健康初筛·$name", conclusion, risk, mid)
        return JSONObject().put("id", id).put("risk_level", risk).put("label", label).put("emergency", JSONArray(em))
            .put("candidates", JSONArray(cands.map {
                JSONObject().put("disease", it.first).put("severity", severity[it.first] ?: 1).put("hit", JSONArray(it.second))
            })).put("conclusion", conclusion)
    }

    // ================= 量表 =================
    private fun scale(kind: String) = scales.find { it.kind == kind } ?: throw HttpError(404, "没有这个量表：$kind")

    private fun submitScale(user: String, sc: Scale, j: JSONObject): JSONObject {
        val arr = j.optJSONArray("answers") ?: JSONArray()
        if (arr.length() != sc.questions.size) throw HttpError(400, "需回答 ${sc.questions.size} 题，实际收到 ${arr.length()} 题")
        val ans = (0 until arr.length()).map { arr.optInt(it) }
        val total = ans.sum()
        val max = 3 * ans.size
        val risk = when { total * 3 < max -> "low"; total * 3 < max * 2 -> "medium"; else -> "high" }
        val label = sc.title + "：" + when (risk) { "low" -> "无明显${sc.topic}"; "medium" -> "轻度${sc.topic}"; else -> "明显${sc.topic}" }
        val top = sc.questions.filterIndexed { i, _ -> ans[i] >= 2 }
        val advice = when (risk) {
            "low" -> "总分 $total/$max，处于正常范围，保持规律作息和适量运动即可。"
            "medium" -> "总分 $total/$max，存在一定${sc.topic}，建议调整作息、多与家人沟通，两周后再测一次。"
            else -> "总分 $total/$max，${sc.topic}较明显，建议尽快到${sc.clinic}就诊评估。"
        } + if (top.isNotEmpty()) "得分较高的项目：${top.joinToString("、")}。" else ""
        val mid = j.optInt("member_id")
        addReport(user, "${sc.title}·${nameOf(user, mid, j.optString("member_name"))}", "$label（得分 $total/$max）\n$advice", risk, mid)
        return JSONObject().put("total", total).put("label", label).put("risk_level", risk).put("advice", advice)
    }

    // ================= 上传 / 语音 =================
    private fun upload(f: Map<String, Pair<String, ByteArray>>): JSONObject {
        val (fn, bytes) = f["file"] ?: throw HttpError(400, "缺少文件 file")
        val ext = fn.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "jpg" }
        val name = "f${++seq}.$ext"
        files[name] = bytes
        return JSONObject().put("url", "$base/files/$name")
    }

    /** 解析 WavRecorder 写出的 44 字节头 + 16 位 PCM，按时长和音量（RMS）生成文字；静音返回空文字 */
    private fun asr(f: Map<String, Pair<String, ByteArray>>): JSONObject {
        val b = f["wav"]?.second ?: throw HttpError(400, "缺少音频 wav")
        if (b.size < 44 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF") throw HttpError(400, "不是有效的 WAV 音频")
        fun le(at: Int, n: Int) = (0 until n).sumOf { (b[at + it].toInt() and 0xff) shl (8 * it) }
        val channels = le(22, 2).coerceAtLeast(1)
        val rate = le(24, 4).coerceAtLeast(1)
        val n = minOf(le(40, 4).toLong().coerceAtLeast(0), (b.size - 44).toLong()).toInt() / 2
        var sum = 0.0
        for (i in 0 until n) {
            val v = (b[45 + 2 * i].toInt() shl 8) or (b[44 + 2 * i].toInt() and 0xff)
            sum += v.toDouble() * v
        }
        val rms = if (n == 0) 0.0 else sqrt(sum / n) / 32768.0
        if (rms < 0.01) return JSONObject().put("text", "")
        val secs = n.toDouble() / rate / channels
        val level = when { rms < 0.05 -> "较轻"; rms < 0.2 -> "中等"; else -> "较大" }
        return JSONObject().put("text", "语音消息，时长约${String.format(Locale.US, "%.1f", secs)}秒，音量$level")
    }
}
