/*
 * Wraps every HTTP endpoint the app uses in blocking functions on one shared OkHttp client,
 * turning JSON replies into app models or small nested data classes. Each call builds its URL from
 * the base address in Settings and attaches the stored bearer token where authReq is used. Every
 * response then goes through respOrThrow, which turns HTTP failures into exceptions. Logging in or
 * registering through auth stores the token that later calls send, so it has to succeed before
 * authenticated calls carry credentials. Every call uses execute(), which blocks, so callers need
 * to run these functions off the UI thread.
 */
package com.eldevan.aidoctor2

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** API 服务层：基于 OkHttp + org.json */
object Api {

    /**
     * One client is shared by every call so connections are pooled; connecting may take up to 15
     * seconds, while reads and writes get 60 seconds each to allow for slow uploads and long
     * report generation.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun url(ctx: Context, path: String) = Settings.baseUrl(ctx) + path

    /**
     * Adds the header only when a token is stored, so before login the request goes out without
     * credentials instead of with an empty "Bearer " value.
     */
    private fun Request.Builder.authReq(ctx: Context): Request.Builder {
        val t = Settings.token(ctx)
        if (t.isNotEmpty()) header("Authorization", "Bearer $t")
        return this
    }

    /**
     * Reads the body once and returns it on any 2xx status; a failed reply becomes an exception
     * carrying the server's message when there is one.
     */
    private fun respOrThrow(ctx: Context, resp: Response): String {
        // 401 is checked before the body is read, so an expired login always surfaces as
        // AuthException, whatever the body contains.
        if (resp.code == 401) throw AuthException("登录已失效")
        // string() consumes the body, so this is the only place it is read; a missing body counts
        // as an empty string.
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            // A JSON error body such as {"detail":"..."} yields that text; a non-JSON or empty
            // body falls back to the generic message.
            val msg = try { org.json.JSONObject(body).optString("detail", "请求失败") } catch (_: Exception) { "请求失败" }
            throw Exception(msg)
        }
        return body
    }

    // ================ 身份 ================
    fun auth(ctx: Context, username: String, password: String, register: Boolean): String {
        // Credentials go as multipart form fields and no Authorization header is added, since this
        // call is what obtains the token.
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("username", username)
            .addFormDataPart("password", password)
            .build()
        val path = if (register) "/api/register" else "/api/login"
        val req = Request.Builder().url(url(ctx, path)).post(body).build()
        // use closes the response even when respOrThrow or JSON parsing throws, which is the same
        // pattern every call below follows.
        client.newCall(req).execute().use { resp ->
            val txt = respOrThrow(ctx, resp)
            val tok = org.json.JSONObject(txt).optString("token", "")
            // A 2xx reply without a token is treated as failure, so nothing is stored in that
            // case.
            if (tok.isEmpty()) throw Exception("服务器未返回 token")
            // The token and username are saved only after a non-empty token arrives; later calls
            // pick the token up through authReq.
            Settings.saveToken(ctx, tok)
            Settings.saveUser(ctx, username)
            return tok
        }
    }

    // ================ 成员 ================
    fun profiles(ctx: Context): List<Profile> {
        // Expects a JSON array of member objects; fields read through str come back as strings, so
        // a numeric birth_year of 1980 becomes "1980".
        val req = Request.Builder().url(url(ctx, "/api/profiles")).get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val txt = respOrThrow(ctx, resp)
            val arr = org.json.JSONArray(txt)
            val list = mutableListOf<Profile>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // str never returns null, so takeIf turns a missing or blank name into null and
                // the placeholder name is used instead; id falls back to 0 when absent.
                list += Profile(
                    id = o.optInt("id"),
                    name = o.str("name")?.takeIf { it.isNotBlank() } ?: "未知",
                    gender = o.str("gender"),
                    birthYear = o.str("birth_year"),
                    conditions = o.str("conditions"),
                    allergies = o.str("allergies"),
                    medications = o.str("medications"),
                    relation = o.str("relation"),
                    familyHistory = o.str("family_history"),
                    surgeryHistory = o.str("surgery_history"),
                    bloodType = o.str("blood_type"),
                    smoking = o.str("smoking"),
                    drinking = o.str("drinking"),
                    phone = o.str("phone"),
                    address = o.str("address")
                )
            }
            return list
        }
    }

    /**
     * Maps a missing key and an explicit JSON null both to "", and stringifies any other value, so
     * callers always get a non-null String.
     */
    private fun org.json.JSONObject.str(key: String): String {
        val v = opt(key) ?: return ""
        return if (v == org.json.JSONObject.NULL) "" else v.toString()
    }

    /** 已有成员用 JSON PATCH 更新，新成员用表单 POST 创建 */
    fun saveProfile(ctx: Context, p: Profile) {
        // The token header is set on the shared builder first; the URL and method are chosen below
        // depending on whether the member already exists.
        val builder = Request.Builder().authReq(ctx)
        val json = org.json.JSONObject()
        json.put("name", p.name)
        json.put("gender", p.gender)
        // A blank birth year is left out entirely; otherwise the text is converted to a number for
        // the JSON body, for example "1980" is sent as 1980.
        if (p.birthYear.isNotBlank()) json.put("birth_year", p.birthYear.toIntOrNull())
        json.put("conditions", p.conditions)
        json.put("allergies", p.allergies)
        json.put("medications", p.medications)
        json.put("relation", p.relation)
        json.put("family_history", p.familyHistory)
        json.put("surgery_history", p.surgeryHistory)
        json.put("blood_type", p.bloodType)
        json.put("smoking", p.smoking)
        json.put("drinking", p.drinking)
        json.put("phone", p.phone)
        json.put("address", p.address)
        // A positive id marks a member that already exists on the server, so 0 (the default for
        // unsaved members) takes the create branch.
        if (p.id > 0) {
            val body = json.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            builder.url(url(ctx, "/api/profiles/${p.id}"))
            client.newCall(builder.patch(body).build()).execute().use { resp -> respOrThrow(ctx, resp) }
        } else {
            // The create path sends the same fields as multipart form parts, and here the birth
            // year stays as text rather than a number.
            val mb = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("name", p.name)
                .addFormDataPart("gender", p.gender)
            if (p.birthYear.isNotBlank()) mb.addFormDataPart("birth_year", p.birthYear)
            val fb = mb.addFormDataPart("conditions", p.conditions)
                .addFormDataPart("allergies", p.allergies)
                .addFormDataPart("medications", p.medications)
                .addFormDataPart("relation", p.relation)
                .addFormDataPart("family_history", p.familyHistory)
                .addFormDataPart("surgery_history", p.surgeryHistory)
                .addFormDataPart("blood_type", p.bloodType)
                .addFormDataPart("smoking", p.smoking)
                .addFormDataPart("drinking", p.drinking)
                .addFormDataPart("phone", p.phone)
                .addFormDataPart("address", p.address)
                .build()
            builder.url(url(ctx, "/api/profiles"))
            client.newCall(builder.post(fb).build()).execute().use { resp -> respOrThrow(ctx, resp) }
        }
    }

    fun deleteProfile(ctx: Context, id: Int) {
        // Only success or failure matters here; respOrThrow's body text is discarded.
        val req = Request.Builder().url(url(ctx, "/api/profiles/$id")).delete().authReq(ctx).build()
        client.newCall(req).execute().use { resp -> respOrThrow(ctx, resp) }
    }

    // ================ 会话 / 报告 ================
    fun sessions(ctx: Context): List<SessionItem> {
        // Each session object is mapped field by field; optString defaults apply when a key is
        // missing.
        val req = Request.Builder().url(url(ctx, "/api/sessions")).get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val txt = respOrThrow(ctx, resp)
            val arr = org.json.JSONArray(txt)
            val list = mutableListOf<SessionItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list += SessionItem(
                    id = o.str("id"),
                    title = o.optString("title", "咨询"),
                    createdAt = o.optString("created_at", ""),
                    status = o.optString("status", ""),
                    report = o.optString("report", ""),
                    riskLevel = o.optString("risk_level", ""),
                    memberId = o.optInt("member_id", 0)
                )
            }
            return list
        }
    }

    fun deleteSession(ctx: Context, sessionId: String, confirm: Boolean) {
        // With confirm true the query "?confirm=1" is appended, for example
        // /api/sessions/abc?confirm=1; the session id is inserted into the path as given.
        val u = url(ctx, "/api/sessions/$sessionId") + if (confirm) "?confirm=1" else ""
        val req = Request.Builder().url(u).delete().authReq(ctx).build()
        client.newCall(req).execute().use { resp -> respOrThrow(ctx, resp) }
    }

    fun reportList(ctx: Context): List<SessionItem> {
        val req = Request.Builder().url(url(ctx, "/api/reports")).get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val txt = respOrThrow(ctx, resp)
            val arr = org.json.JSONArray(txt)
            val list = mutableListOf<SessionItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Reports reuse SessionItem: a missing title falls back to report_summary, and
                // then to the default label, while report holds the summary rather than the full
                // text.
                list += SessionItem(
                    id = o.str("id"),
                    title = o.optString("title", o.optString("report_summary", "报告")),
                    createdAt = o.optString("created_at", ""),
                    status = o.optString("status", ""),
                    report = o.optString("report_summary", ""),
                    riskLevel = o.optString("risk_level", ""),
                    memberId = o.optInt("member_id", 0)
                )
            }
            return list
        }
    }

    /**
     * Unlike the models parsed above, the questionnaire replies are read with getX calls, so a
     * missing id, question, options or batch_id throws JSONException instead of defaulting.
     */
    data class SurveyQ(val id: Int, val category: String, val question: String, val options: List<String>)
    data class SurveyPick(val batchId: String, val total: Int, val questions: List<SurveyQ>)
    data class SurveyAnswer(val id: Int, val choice: String)
    data class SurveyJudgeResult(val id: Int, val batchId: String, val answerCount: Int, val report: String)

    /** 抽题 */
    fun surveyPick(ctx: Context, memberId: Int): SurveyPick {
        /**
         * The member id goes in the query string; the returned batch id has to be passed back to
         * surveySubmit with the answers.
         */
        val req = Request.Builder().url(url(ctx, "/api/survey/v2/pick?member_id=$memberId"))
            .get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            val qs = mutableListOf<SurveyQ>()
            val arr = j.getJSONArray("questions")
            for (i in 0 until arr.length()) {
                val q = arr.getJSONObject(i)
                val opts = mutableListOf<String>()
                val oa = q.getJSONArray("options")
                for (k in 0 until oa.length()) opts += oa.getString(k)
                // category defaults to "general" when absent; options keep the server's order,
                // which is the order the choices are shown in.
                qs += SurveyQ(q.getInt("id"), q.optString("category", "general"), q.getString("question"), opts)
            }
            return SurveyPick(j.getString("batch_id"), j.optInt("total", 0), qs)
        }
    }

    /** 提交答案，返回生成的报告 */
    fun surveySubmit(
        ctx: Context, batchId: String, memberId: Int, memberName: String,
        answers: List<SurveyAnswer>
    ): SurveyJudgeResult {
        val arr = org.json.JSONArray()
        // Each answer becomes {"id":..., "choice":...}, and the array keeps the order of the list
        // passed in.
        for (a in answers) arr.put(org.json.JSONObject().put("id", a.id).put("choice", a.choice))
        val payload = org.json.JSONObject()
            .put("batch_id", batchId).put("answers", arr)
            .put("member_id", memberId).put("member_name", memberName)
        val body = payload.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(url(ctx, "/api/survey/v2/submit"))
            .post(body).authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            return SurveyJudgeResult(
                j.getInt("id"), j.getString("batch_id"), j.optInt("answer_count", 0), j.getString("report")
            )
        }
    }

    // ================ 问卷 ================
    data class SurveySection(val title: String, val items: List<Pair<Int, String>>)
    data class SurveyPaper(
        val gender: String, val age: Int?, val sections: List<SurveySection>, val totalItems: Int
    )
    data class SurveyCandidate(val disease: String, val severity: Int, val hits: List<String>)
    data class SurveyResult(
        val id: Int, val riskLevel: String, val label: String,
        val emergency: List<String>, val candidates: List<SurveyCandidate>, val conclusion: String
    )

    /**
     * Loads a fixed questionnaire grouped into sections, each item being an (id, text) pair; the
     * ids are what submitSurvey sends back.
     */
    fun surveyPaper(ctx: Context, memberId: Int): SurveyPaper {
        val req = Request.Builder().url(url(ctx, "/api/survey?member_id=$memberId"))
            .get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            val sections = mutableListOf<SurveySection>()
            val ja = j.getJSONArray("sections")
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                val items = mutableListOf<Pair<Int, String>>()
                val ia = o.getJSONArray("items")
                for (k in 0 until ia.length()) {
                    val it = ia.getJSONObject(k)
                    items += Pair(it.getInt("id"), it.getString("text"))
                }
                sections += SurveySection(o.getString("title"), items)
            }
            // isNull is true for both a missing key and a JSON null, so age stays null rather than
            // becoming 0 in either case.
            return SurveyPaper(
                j.optString("gender", ""), if (j.isNull("age")) null else j.optInt("age"),
                sections, j.optInt("total_items", 0)
            )
        }
    }

    fun submitSurvey(
        ctx: Context, answers: List<Int>, memberId: Int, memberName: String
    ): SurveyResult {
        // answers is sent as a plain JSON array of integers, for example [3, 7, 12].
        val payload = org.json.JSONObject()
            .put("answers", org.json.JSONArray(answers))
            .put("member_id", memberId).put("member_name", memberName)
        val body = payload.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(url(ctx, "/api/survey/submit"))
            .post(body).authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            val em = mutableListOf<String>()
            // emergency and candidates are optional in the reply: when absent the lists stay
            // empty, but each candidate present must carry hit, disease and severity.
            j.optJSONArray("emergency")?.let { a ->
                for (i in 0 until a.length()) em += a.getString(i)
            }
            val cands = mutableListOf<SurveyCandidate>()
            j.optJSONArray("candidates")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    val hits = mutableListOf<String>()
                    val ha = o.getJSONArray("hit")
                    for (h in 0 until ha.length()) hits += ha.getString(h)
                    cands += SurveyCandidate(o.getString("disease"), o.getInt("severity"), hits)
                }
            }
            return SurveyResult(
                j.getInt("id"), j.getString("risk_level"), j.getString("label"),
                em, cands, j.getString("conclusion")
            )
        }
    }

    // ================ 量表筛查 ================
    data class ScreeningPaper(val kind: String, val title: String, val intro: String, val questions: List<Pair<String, List<String>>>)
    data class ScreeningResult(val total: Int, val label: String, val riskLevel: String, val advice: String)

    /**
     * Each entry is (kind, title, question_count); kind is the key that screeningPaper and
     * submitScreening insert into their paths.
     */
    fun screeningList(ctx: Context): List<Triple<String, String, Int>> {
        val req = Request.Builder().url(url(ctx, "/api/screenings")).get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val arr = org.json.JSONArray(respOrThrow(ctx, resp))
            val out = mutableListOf<Triple<String, String, Int>>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // title and question_count default to "" and 0 when missing, while kind goes
                // through str so a null becomes "".
                out += Triple(o.str("kind"), o.optString("title", ""), o.optInt("question_count", 0))
            }
            return out
        }
    }

    fun screeningPaper(ctx: Context, kind: String): ScreeningPaper {
        val req = Request.Builder().url(url(ctx, "/api/screenings/$kind")).get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            val qs = mutableListOf<Pair<String, List<String>>>()
            val ja = j.getJSONArray("questions")
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                val opts = mutableListOf<String>()
                val oa = o.getJSONArray("options")
                for (k in 0 until oa.length()) opts += oa.getString(k)
                qs += Pair(o.getString("q"), opts)
            }
            // Each question is a pair of its text (key "q") and its ordered options; the title
            // falls back to a default label when absent.
            return ScreeningPaper(j.str("kind"), j.optString("title", "健康初筛"), j.optString("intro", ""), qs)
        }
    }

    /**
     * answers carries one integer per question, in question order; memberId 0 and an empty name
     * are sent when the caller gives no member.
     */
    fun submitScreening(ctx: Context, kind: String, answers: List<Int>, memberId: Int = 0, memberName: String = ""): ScreeningResult {
        val body = org.json.JSONObject().put("answers", org.json.JSONArray(answers))
            .put("member_id", memberId).put("member_name", memberName)
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(url(ctx, "/api/screenings/$kind/submit")).post(body).authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            return ScreeningResult(j.optInt("total", 0), j.optString("label", ""), j.optString("risk_level", ""), j.optString("advice", ""))
        }
    }

    // ================ 其它 ================
    fun createSession(ctx: Context, title: String, memberId: Int, sessionType: String = "consult"): String {
        // member_id is sent as a text form field; sessionType defaults to "consult" when the
        // caller omits it.
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("title", title)
            .addFormDataPart("member_id", memberId.toString())
            .addFormDataPart("session_type", sessionType)
            .build()
        val req = Request.Builder().url(url(ctx, "/api/sessions")).post(body).authReq(ctx).build()
        // Returns the new session's id, or "" when the reply has none, so callers have to check
        // for an empty result.
        client.newCall(req).execute().use { resp ->
            return org.json.JSONObject(respOrThrow(ctx, resp)).optString("id", "")
        }
    }

    fun messages(ctx: Context, sessionId: String): List<ChatMsg> {
        val req = Request.Builder().url(url(ctx, "/api/sessions/$sessionId/messages")).get().authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val arr = org.json.JSONArray(respOrThrow(ctx, resp))
            val out = mutableListOf<ChatMsg>()
            for (i in 0 until arr.length()) {
                // An array element may be an object or a JSON-encoded string; optJSONObject
                // returns null for a string, which is then parsed as an object.
                val o = arr.optJSONObject(i) ?: org.json.JSONObject(arr.getString(i))
                out += ChatMsg(
                    id = o.optInt("id", 0),
                    role = o.optString("role", "assistant"),
                    content = o.optString("content", ""),
                    photoPath = o.optString("photo_path", ""),
                    voiceText = o.optString("voice_text", ""),
                    createdAt = o.optString("created_at", "")
                )
            }
            return out
        }
    }

    fun finish(ctx: Context, sessionId: String): Pair<String, String> {
        // OkHttp needs a body for POST, so an empty one with no media type is sent; the result is
        // the pair (report, risk_level), each "" when absent.
        val req = Request.Builder().url(url(ctx, "/api/sessions/$sessionId/finish"))
            .post(ByteArray(0).toRequestBody(null)).authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val j = org.json.JSONObject(respOrThrow(ctx, resp))
            return Pair(j.optString("report", ""), j.optString("risk_level", ""))
        }
    }

    /** 上传照片 → 返回 URL */
    fun upload(ctx: Context, file: File): String {
        val rb = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("file", file.name,
                file.asRequestBody("image/*".toMediaType()))
            .build()
        val req = Request.Builder().url(url(ctx, "/api/upload")).post(rb).authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            return org.json.JSONObject(respOrThrow(ctx, resp)).optString("url", "")
        }
    }

    /** 语音识别：上传 wav → 返回文字 */
    fun asr(ctx: Context, wav: File): String {
        // The recording goes in the "wav" part as audio/wav; the recognized text is trimmed before
        // it is checked.
        val rb = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("wav", wav.name,
                wav.asRequestBody("audio/wav".toMediaType()))
            .build()
        val req = Request.Builder().url(url(ctx, "/api/asr")).post(rb).authReq(ctx).build()
        client.newCall(req).execute().use { resp ->
            val txt = org.json.JSONObject(respOrThrow(ctx, resp)).optString("text", "").trim()
            // Empty recognition throws IOException with a retry prompt, which lets callers tell it
            // apart from the plain Exception used for server errors.
            if (txt.isEmpty()) throw IOException("没听清，请再说一次")
            return txt
        }
    }
}
