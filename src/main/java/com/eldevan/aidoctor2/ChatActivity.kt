/*
 * Runs one consultation chat screen: it replays the session's stored messages from the server,
 * then keeps a WebSocket open whose frames are posted to the main thread and sorted by type into a
 * list of chat bubbles. Text typed in the box, hold-to-talk recordings (transcribed first) and
 * camera or gallery photos (uploaded first) are each shown locally as a user bubble and sent as a
 * JSON frame of type "text". Streamed reply tokens grow one doctor bubble whose position is held
 * in streamIndex; a done or legacy frame closes that bubble, and each outgoing send resets the
 * index to -1. Network calls run on plain threads and post their results back through handler, and
 * once finished is set the send paths refuse further input.
 */
package com.eldevan.aidoctor2

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * 问诊页：
 *   - WS /ws/{session_id}?token=，发 {type:"text", content:...} / {type:"text", voice_text:...} / {type:"text", photo_path:...}
 *   - 收：consulting / token(累加流式) / done(reply+opinions+is_emergency) / consultation_done(reply+verdict) / error / 老版整包
 *   - 语音：WavRecorder 按住说话 → Api.asr 语音转字 → 当文字发出
 *   - 拍照/相册：Api.upload 上传 → 把返回的 path 当 photo_path 发出
 *   - 结束问诊：Api.finish → 诊断报告弹窗
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Main-thread handler that WebSocket callbacks and worker threads use to reach the UI. msgs
     * and the adapter are only changed from main-thread code.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var rv: RecyclerView
    private lateinit var adapter: MsgAdapter
    /**
     * The same list instance backs MsgAdapter, so every change here must be followed by a notify
     * call on the adapter.
     */
    private val msgs = ArrayList<UiMsg>()
    /** 当前流式中的医生消息下标（-1 = 无） */
    private var streamIndex = -1
    /**
     * Replaced on every reconnect. Sends go through ws?.send, so nothing is sent while this is
     * null.
     */
    private var ws: WebSocket? = null
    /**
     * Client for the WebSocket. The connect timeout limits each connection and reconnection
     * attempt.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Empty if the launching Intent has no session_id. The onDestroy fallback delete skips an
     * empty id.
     */
    private var sessionId = ""

    private var connected = false
    /**
     * Once true, sendText, sendVoice, uploadAndSendPhoto, startRecord and confirmEnd return early.
     * Nothing in this class sets it back to false.
     */
    private var finished = false          // 会话结束/会诊中时锁输入
    /**
     * Set only when the delete from the leave dialog fails, so that onDestroy tries the delete
     * once more.
     */
    private var deleteEmptySession = false
    /**
     * Together with hasSentMessage, decides whether leaving the screen asks to delete the session
     * as empty.
     */
    private var isNewSession = false
    /**
     * Set by any outgoing text, voice or photo. A photo counts as soon as its bubble is added,
     * before the upload succeeds.
     */
    private var hasSentMessage = false
    /**
     * True while the delete request is running. A back press in that time skips the dialog and
     * finishes the screen directly.
     */
    private var deleting = false

    // 录音
    private var recorder: WavRecorder? = null
    /**
     * Stops a second DOWN from starting another recorder while one is running.
     */
    private var recording = false
    /**
     * Created in onCreate before anything writes to it. Holds WAV recordings, camera capture
     * targets and gallery copies; recordings are deleted after transcription.
     */
    private lateinit var recDir: File     // 录音/拍照临时目录

    // 拍照暂存
    private var pendingPhoto: File? = null

    /**
     * The TakePicture contract only reports success, so the target file is kept in pendingPhoto
     * before launch and cleared here on every result. A cancelled capture (ok false) sends
     * nothing.
     */
    private val cameraLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val f = pendingPhoto; pendingPhoto = null
            if (ok && f != null) uploadAndSendPhoto(f)
        }

    /**
     * The picked content is copied into recDir because uploadAndSendPhoto takes a File. A null uri
     * means the user backed out.
     */
    private val galleryLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) uploadAndSendPhoto(copyToCache(uri))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        recDir = File(cacheDir, "uploads").apply { mkdirs() }
        // Falls back to an empty id; connect and loadHistory still run with it.
        sessionId = intent.getStringExtra("session_id") ?: ""
        val title = intent.getStringExtra("title") ?: "AI问诊"
        isNewSession = intent.getBooleanExtra("is_new_session", false)
        findViewById<TextView>(R.id.tvTitle).text = title

        findViewById<View>(R.id.btnBack).setOnClickListener { confirmLeave() }
        // The back gesture and the toolbar back button both go through confirmLeave, so the
        // empty-session cleanup covers both.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmLeave()
        })
        findViewById<View>(R.id.btnEnd).setOnClickListener { confirmEnd() }
        // Hidden at start. Only endStream makes it visible, and nothing in this class hides it
        // again.
        findViewById<View>(R.id.btnEmergency).visibility = View.GONE   // 仅急症时由 is_emergency 显

        rv = findViewById(R.id.rvChat)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = MsgAdapter(msgs)
        rv.adapter = adapter

        // loadHistory and connect start background work that posts into rv and adapter, so both
        // must be set up before these calls.
        setupInput()
        setupKeyboardInset()
        loadHistory()
        connect()
    }

    // ===== 键盘弹起把输入框一起顶上来 =====
    private fun setupKeyboardInset() {
        // Pads the root's bottom by the larger of the keyboard and navigation-bar heights. For
        // example, a 800px keyboard over a 48px nav bar gives 800, and a closed keyboard gives 48,
        // so the input row stays above whichever covers it. Returning the insets unconsumed leaves
        // them visible to child views.
        val root = findViewById<View>(R.id.chatRoot)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(0, 0, 0, maxOf(ime, nav))
            insets
        }
        // Resize mode lets the layout shrink for the keyboard. State-visible asks for the keyboard
        // to be shown when the screen opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    // ===== WebSocket（问诊推送全靠它） =====
    private fun connect() {
        // The WebSocket URL is built from the HTTP base URL by swapping the scheme: http becomes
        // ws and https becomes wss. The session id and token are appended raw into the path and
        // query.
        val token = Settings.token(this)
        val url = Settings.baseUrl(this)
            .replace("http://", "ws://").replace("https://", "wss://") +
            "/ws/$sessionId?token=$token"
        val req = Request.Builder().url(url).build()
        // Listener callbacks run on OkHttp's thread. Work that touches views is moved to the main
        // thread through handler.
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { connected = true }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames are handled in arrival order on the main thread, because handleWs changes
                // msgs and views.
                handler.post { handleWs(text) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { connected = false }
            // Each failure opens a new socket and overwrites ws. The isFinishing check runs when
            // the delay ends, so a screen that is closing does not reconnect.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected = false
                // 简单重连：断开 3 秒后重连（页面未关闭时）
                handler.post { toast("连接中断，正在重连…") }
                handler.postDelayed({ if (!isFinishing) connect() }, 3000)
            }
        })
    }

    /**
     * Parses one frame and branches on its type field. Malformed JSON and any exception while
     * handling a frame are swallowed by the trailing catch, so a bad frame is dropped silently.
     */
    private fun handleWs(text: String) {
        try {
            val o = JSONObject(text)
            // optString returns "" when type is missing, so untyped frames go to the legacy else
            // branch.
            when (o.optString("type")) {
                "token" -> {                                   // 流式 token：累加进医生气泡
                    val content = o.optString("content", "")
                    appendToken(content)
                }
                "done" -> {
                    val reply = o.optString("reply", "")
                    // Small-talk replies, flagged by screen, close the bubble with no opinions and
                    // no emergency. The report dialog opens only when the reply contains one of
                    // the listed report titles.
                    if (o.optBoolean("screen", false)) {
                        // 闲聊：结束这条消息，含观察报告时弹窗让用户看
                        endStream(reply, emptyList(), false)
                        if (reply.contains("闲聊健康小结") || reply.contains("健康闲聊观察报告") || reply.contains("观察报告")) {
                            AlertDialog.Builder(this)
                                .setTitle("健康闲聊观察报告").setMessage(reply)
                                .setPositiveButton("接着聊", null).show()
                        }
                    } else {
                        // A missing opinions array becomes an empty list, and endStream then keeps
                        // any opinions the bubble already has.
                        val opinions = parseOpinions(o.optJSONArray("opinions"))
                        val emergency = o.optBoolean("is_emergency", false)
                        endStream(reply, opinions, emergency)
                    }
                }
                "consulting" -> {                              // 锁输入 + 提示调专家会诊
                    // Locks input for the rest of this screen, including after the consultation
                    // frames that follow.
                    finished = true
                    val s = o.optString("content", "正在调用专家团会诊…")
                    toast(s)
                }
                "opinions" -> {
                    // 多位大夫意见：合并到当前/最近一条医生气泡的可展开面板
                    val arr = if (o.opt("content") is JSONArray) o.optJSONArray("content") else o.optJSONArray("opinions")
                    setOpinions(parseOpinions(arr))
                }
                "consultation_done" -> {                       // 问诊完成报告
                    val report = o.optString("reply", "")
                    // Disables the end button so confirmEnd cannot be reached. The dialog appears
                    // only for a non-empty report, and a missing verdict becomes "medium".
                    finished = true
                    findViewById<View>(R.id.btnEnd).isEnabled = false
                    if (report.isNotEmpty()) {
                        val verdict = o.optString("verdict", "medium")
                        showReportDialog(report, verdict)
                    }
                }
                "error" -> toast(o.optString("content", "出错了"))
                else -> {
                    // 老版兼容：整包 reply/content/opinions/is_emergency
                    val reply = o.optString("reply", "")
                    val content = o.optString("content", "")
                    val em = o.optBoolean("is_emergency", false)
                    // Legacy frames with neither reply nor content are ignored. When both are
                    // present, reply wins.
                    if (reply.isNotEmpty() || content.isNotEmpty()) {
                        endStream(reply.ifEmpty { content }, parseOpinions(o.optJSONArray("opinions")), em)
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Turns each array element into a string. Strings are kept as they are, other values use their
     * toString text, and a Kotlin null from opt becomes "".
     */
    private fun parseOpinions(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val v = arr.opt(i)
            out.add(if (v is String) v else v?.toString() ?: "")
        }
        return out
    }

    /**
     * Opens a doctor bubble on the first token of a reply, then appends each later token to that
     * same bubble.
     */
    private fun appendToken(piece: String) {
        if (streamIndex < 0) {
            // 没有流式气泡时新开一条，先显示「正在思考…」占位
            streamIndex = msgs.size
            msgs.add(UiMsg(isUser = false, text = "", isStreaming = true, showTyping = true))
            adapter.notifyItemInserted(streamIndex)
            rv.scrollToPosition(streamIndex)
        }
        val m = msgs[streamIndex]
        if (m.showTyping) { m.text = ""; m.showTyping = false }  // 第一个真 token 替换「正在思考…」
        m.text += piece
        adapter.notifyItemChanged(streamIndex)
        // Scrolling on every token keeps the growing reply in view.
        rv.scrollToPosition(streamIndex)
    }

    /**
     * The final reply replaces the streamed text. If the reply is empty, the streamed text stays,
     * or a placeholder is used when nothing streamed. For example, tokens "A" and "B" followed by
     * reply "" leave "AB", while reply "ABC" gives "ABC". streamIndex goes back to -1, so the next
     * token opens a new bubble.
     */
    private fun endStream(reply: String, opinions: List<String>, emergency: Boolean) {
        // With no open doctor bubble, a non-empty reply opens one (a done frame with no tokens, or
        // an old-style whole packet).
        if (streamIndex < 0 && reply.isNotEmpty()) {
            streamIndex = msgs.size
            msgs.add(UiMsg(isUser = false, text = reply))
            adapter.notifyItemInserted(streamIndex)
        }
        // With no open bubble and an empty reply, only the emergency flag below has any effect.
        if (streamIndex >= 0) {
            val m = msgs[streamIndex]
            m.text = reply.ifEmpty { m.text.ifEmpty { "（已结束）" } }
            m.isStreaming = false
            m.showTyping = false
            // Empty opinions leave the ones set earlier by an opinions frame in place.
            if (opinions.isNotEmpty()) { m.opinions.clear(); m.opinions.addAll(opinions) }
            adapter.notifyItemChanged(streamIndex)
            rv.scrollToPosition(streamIndex)
            streamIndex = -1
        }
        // The emergency button is shown even if no bubble was closed by this frame.
        if (emergency) findViewById<View>(R.id.btnEmergency).visibility = View.VISIBLE
    }

    /** 把「多位大夫意见」合并到当前/最近一条医生消息 */
    private fun setOpinions(opinions: List<String>) {
        // An empty list returns here, so an empty opinions frame never clears existing ones. The
        // target is the open stream bubble, otherwise the last message. With no messages, idx is
        // -1, which fails the indices check. A user message keeps its opinions unchanged but is
        // still redrawn.
        if (opinions.isEmpty()) return
        val idx = if (streamIndex >= 0) streamIndex else msgs.size - 1
        if (idx in msgs.indices) {
            val m = msgs[idx]
            if (!m.isUser) { m.opinions.clear(); m.opinions.addAll(opinions) }
            adapter.notifyItemChanged(idx)
        }
    }

    /**
     * Callers on worker threads reach this through handler.post.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // ===== 输入（文字 + 语音 + 拍照/相册） =====
    private fun setupInput() {
        val et = findViewById<EditText>(R.id.etInput)
        val send = findViewById<ImageButton>(R.id.btnSend)
        val mic = findViewById<ImageButton>(R.id.btnMic)
        val photo = findViewById<ImageButton>(R.id.btnPhoto)

        send.setOnClickListener {
            val t = et.text.toString().trim()
            // Input that is only whitespace is ignored. The box is cleared before sendText runs
            // its finished check.
            if (t.isNotEmpty()) { et.setText(""); sendText(t) }
        }
        photo.setOnClickListener { showPhotoDialog() }

        // 按住说话：MotionEvent DOWN 开始录 / UP 停止送识别。不用上滑取消。
        mic.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startRecord(v); v.isActivated = true }
                // CANCEL is treated like a release, so the recorder stops when a parent takes over
                // the gesture. If startRecord returned early, stopRecord only hides the hint.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { stopRecord(); v.isActivated = false }
            }
            // Consuming every event means the mic button never receives a click.
            true
        }
    }

    /** 用户文字 → 本地显示 + 走 WS */
    private fun sendText(text: String) {
        if (finished) { toast("会话已结束"); return }
        hasSentMessage = true
        addMsg(UiMsg(isUser = true, text = text))
        // The local echo comes first and the socket send second. Resetting streamIndex afterwards
        // detaches any bubble that is still streaming, so the next reply gets its own bubble.
        ws?.send(JSONObject().put("type", "text").put("content", text).toString())
        streamIndex = -1   // 新回复另起一条医生气泡
    }

    // ===== 录音 → ASR =====
    private fun startRecord(v: View) {
        if (finished) return
        // Without permission, this press only triggers the request and records nothing. No result
        // handler exists in this class, so the user presses again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 100)
            return
        }
        if (recording) return
        try {
            // recorder is assigned only after start() returns, so a start that throws leaves
            // recorder null and recording false.
            recorder = WavRecorder(recDir).also { it.start() }
            recording = true
            findViewById<TextView>(R.id.tvRecHint).visibility = View.VISIBLE
        } catch (e: Exception) {
            Toast.makeText(this, "录音启动失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopRecord() {
        // The hint is hidden unconditionally, because UP arrives even when no recording began.
        findViewById<TextView>(R.id.tvRecHint).visibility = View.GONE
        val r = recorder ?: return
        // Clearing recorder before stop() makes a repeated UP or CANCEL a no-op.
        recorder = null
        recording = false
        // A null from stop() is treated as a recording too short to transcribe.
        val wav = r.stop() ?: run { toast("录音太短，请再说一次"); return }
        toast("正在识别…")
        // Transcription runs off the main thread. The WAV file is deleted on both the success and
        // failure paths. An empty result asks the user to repeat instead of sending.
        Thread {
            try {
                val text = Api.asr(this, wav)
                wav.delete()
                handler.post {
                    if (text.isEmpty()) toast("没听清，请再说一次")
                    else sendVoice(text)
                }
            } catch (e: Exception) {
                wav.delete()
                redirectIfAuthError(this, e)
                handler.post { toast(e.message ?: "识别失败") }
            }
        }.start()
    }

    /** 语音文字 → 当文字发出（走 text 通道，气泡标 🎤） */
    private fun sendVoice(text: String) {
        // Like sendText, but it returns without a toast when finished. It sends the text under
        // voice_text, and the mic prefix exists only in the local bubble.
        if (finished) return
        hasSentMessage = true
        addMsg(UiMsg(isUser = true, text = "🎤 $text"))
        ws?.send(JSONObject().put("type", "text").put("voice_text", text).toString())
        streamIndex = -1   // 同 sendText：新回复另起一条医生气泡
    }

    // ===== 相册 / 拍照 → 上传 → 当文字发 photo_path =====
    private fun showPhotoDialog() {
        // which is the index into opts: 0 opens the camera and 1 opens the gallery.
        val opts = arrayOf("拍照", "从相册选择")
        AlertDialog.Builder(this).setTitle("发送照片")
            .setItems(opts) { _, which ->
                when (which) {
                    0 -> launchCamera()
                    1 -> galleryLauncher.launch("image/*")
                }
            }.setNegativeButton("取消", null).show()
    }

    private fun launchCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Same pattern as recording: the first tap only requests permission, and the camera
            // opens on a later tap.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 101)
            return
        }
        val f = File(recDir, "photo_${System.currentTimeMillis()}.jpg")
        // getUriForFile requires this authority and recDir's path to be declared for the
        // FileProvider, otherwise it throws.
        val uri = FileProvider.getUriForFile(this, "com.eldevan.aidoctor2.fileprovider", f)
        // Set before launch so the result callback can find the file.
        pendingPhoto = f
        cameraLauncher.launch(uri)
    }

    private fun copyToCache(uri: Uri): File {
        // Saves the picked content under a timestamped .jpg name in recDir, whatever the source
        // type is.
        val f = File(recDir, "pick_${System.currentTimeMillis()}.jpg")
        contentResolver.openInputStream(uri)?.use { ins ->
            FileOutputStream(f).use { ins.copyTo(it) }
        }
        return f
    }

    /**
     * The bubble is built from the local file before the upload starts. If the upload fails, the
     * bubble stays and only a toast reports the failure.
     */
    private fun uploadAndSendPhoto(file: File) {
        if (finished) return
        hasSentMessage = true
        addMsg(UiMsg(isUser = true, text = "（图片）", localPhoto = file.absolutePath))
        toast("正在上传图片…")
        Thread {
            try {
                val serverPath = Api.upload(this, file)
                handler.post {
                    // The frame goes out, and streamIndex is reset, only after the upload returns
                    // a server path.
                    ws?.send(JSONObject().put("type", "text").put("photo_path", serverPath).toString())
                    streamIndex = -1   // 同 sendText：新回复另起一条医生气泡
                }
            } catch (e: Exception) {
                redirectIfAuthError(this, e)
                handler.post { toast(e.message ?: "上传失败") }
            }
        }.start()
    }

    // ===== 历史消息 =====
    private fun loadHistory() {
        Thread {
            try {
                // Order of precedence for each record's text is content, then voice, then the
                // photo placeholder. For example, blank content with voiceText "hi" gives "🎤 hi".
                // Blank photo and voice values become null so the adapter's null checks work.
                val list = Api.messages(this, sessionId)
                handler.post {
                    list.forEach { m ->
                        val isUser = m.role.equals("user", true)
                        val photo = if (m.photoPath.isNotBlank()) m.photoPath else null
                        val voice = if (m.voiceText.isNotBlank()) m.voiceText else null
                        val text = when {
                            m.content.isNotBlank() -> m.content
                            voice != null -> "🎤 $voice"
                            photo != null -> "（图片）"
                            else -> ""
                        }
                        // History photos go into photoUrl, and the adapter only loads the ones
                        // that start with http.
                        msgs.add(UiMsg(isUser, text, photoUrl = photo, voiceText = voice))
                    }
                    // History is appended after any bubbles that socket frames added first, so an
                    // open streamIndex stays valid.
                    adapter.notifyDataSetChanged()
                    rv.scrollToPosition(msgs.size - 1)
                }
            } catch (e: Exception) {
                // Apart from redirectIfAuthError, a failure leaves the list empty with no message.
                redirectIfAuthError(this, e)
            }
        }.start()
    }

    // ===== 结束问诊 =====
    private fun confirmEnd() {
        if (finished) return
        AlertDialog.Builder(this).setTitle("结束会话")
            .setMessage("结束后将生成诊断报告，确定结束本次问诊吗？")
            .setPositiveButton("结束") { _, _ -> doFinish() }
            .setNegativeButton("取消", null).show()
    }

    /**
     * A non-cancelable progress dialog blocks the screen until Api.finish returns. On success the
     * session is marked finished and the report is shown. On failure the session stays open, so
     * ending can be tried again.
     */
    private fun doFinish() {
        val d = ProgressDialog(this).apply {
            setMessage("正在生成诊断报告…"); setCancelable(false); show()
        }
        Thread {
            try {
                val (report, verdict) = Api.finish(this, sessionId)
                handler.post {
                    d.dismiss()
                    finished = true
                    findViewById<View>(R.id.btnEnd).isEnabled = false
                    showReportDialog(report, verdict)
                }
            } catch (e: Exception) {
                redirectIfAuthError(this, e)
                handler.post { d.dismiss(); toast(e.message ?: "操作失败") }
            }
        }.start()
    }

    private fun showReportDialog(report: String, verdict: String) {
        // The title adds riskOf(verdict). A blank report shows a fallback message, but the detail
        // screen still receives the raw report and the title read at click time.
        AlertDialog.Builder(this)
            .setTitle("诊断报告 · ${riskOf(verdict)}")
            .setMessage(report.ifBlank { "报告生成完毕，可在「报告」中查看。" })
            .setPositiveButton("查看完整报告") { _, _ ->
                startActivity(Intent(this, ReportDetailActivity::class.java)
                    .putExtra("title", findViewById<TextView>(R.id.tvTitle).text.toString())
                    .putExtra("risk", verdict)
                    .putExtra("report", report))
            }
            .setNegativeButton("知道了", null).show()
    }

    /**
     * Appends the message, notifies the adapter, and scrolls to the new last row.
     */
    private fun addMsg(m: UiMsg) { msgs.add(m); adapter.notifyItemInserted(msgs.size - 1); rv.scrollToPosition(msgs.size - 1) }

    /** 新会话没发过消息就退 → 二次确认，确定则删空会话不污染列表 */
    private fun confirmLeave() {
        // The dialog appears only for a new session with nothing sent that is not finished and not
        // already being deleted. Every other case finishes the screen at once.
        if (isNewSession && !hasSentMessage && !finished && !deleting) {
            AlertDialog.Builder(this).setTitle("离开问诊")
                .setMessage("返回后将删除这条空白问诊，确定吗？")
                .setPositiveButton("删除并返回") { _, _ ->
                    deleting = true
                    Thread {
                        var ok = false
                        // applicationContext is used because the request can outlive this
                        // activity. A failure sets deleteEmptySession so onDestroy tries again,
                        // and the screen finishes in both cases.
                        try { Api.deleteSession(applicationContext, sessionId, true); ok = true } catch (_: Exception) {}
                        handler.post {
                            deleting = false
                            if (ok) finish() else { deleteEmptySession = true; toast("删除失败，请稍后在会话列表长按删除"); finish() }
                        }
                    }.start()
                }
                .setNegativeButton("继续问诊", null).show()
        } else finish()
    }

    override fun onDestroy() {
        // Closes with normal-closure code 1000. Nulling ws turns any later posted sends into
        // no-ops.
        ws?.close(1000, "bye"); ws = null
        // Stops a recorder that is still running if the screen is destroyed mid-press. Exceptions
        // and the returned file are ignored.
        try { recorder?.stop() } catch (_: Exception) {}
        recorder = null
        // 兜底删空会话：删除失败时退出页面再删一次
        if (deleteEmptySession && sessionId.isNotEmpty()) {
            // The context and id are copied into locals for the thread, which runs after this
            // activity is gone.
            val ctx = applicationContext; val sid = sessionId
            Thread { try { Api.deleteSession(ctx, sid, true) } catch (_: Exception) {} }.start()
        }
        super.onDestroy()
    }

    // ===== 消息 Adapter =====
    /** opinions 非空时气泡下方出可展开的「多位大夫意见」面板（默认收起） */
    data class UiMsg(val isUser: Boolean, var text: String,
                     var isStreaming: Boolean = false, var showTyping: Boolean = false,
                     val photoUrl: String? = null, val localPhoto: String? = null,
                     var voiceText: String? = null,
                     val opinions: MutableList<String> = ArrayList(),
                     var opinionsExpanded: Boolean = false)

    /**
     * View type 1 is a user bubble and 0 a doctor bubble. list is the same instance as msgs.
     */
    private inner class MsgAdapter(private val list: List<UiMsg>) : RecyclerView.Adapter<MsgAdapter.VH>() {
        override fun getItemViewType(position: Int) = if (list[position].isUser) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val layout = if (viewType == 1) R.layout.item_msg_user else R.layout.item_msg_doctor
            val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return VH(v)
        }
        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val m = list[position]
            // While the typing flag is set, the placeholder is shown instead of the text.
            holder.bubble.text = if (m.showTyping) "医生正在思考…" else m.text
            // 图片
            val showPhoto = m.localPhoto != null || m.photoUrl != null
            // Layouts without the photo views get nulls here, and image binding is skipped.
            holder.wrapImg?.let { wrap ->
                wrap.visibility = if (showPhoto) View.VISIBLE else View.GONE
                holder.img?.let { img ->
                    if (showPhoto) {
                        // A local file takes priority over the URL. A URL that does not start with
                        // http, or a local file that fails to decode, leaves a transparent image.
                        val src = if (m.localPhoto != null) null
                                  else if (m.photoUrl?.startsWith("http") == true) m.photoUrl
                                  else null
                        val bmp = if (m.localPhoto != null)
                            BitmapFactory.decodeFile(m.localPhoto) else null
                        if (m.localPhoto != null && bmp != null) img.setImageBitmap(bmp)
                        else if (src != null) {
                            // The image is cleared before the async load, so a recycled holder
                            // does not briefly show its previous picture.
                            img.setImageResource(android.R.color.transparent)
                            ImageLoader.load(src, img)
                        } else img.setImageResource(android.R.color.transparent)
                    }
                }
            }
            // 多位大夫意见（有 opinions 时显；默认收起，点开展开）
            val tgl = holder.opinionsToggle
            val pan = holder.opinionsPanel
            if (tgl != null && pan != null) {
                val hasOp = m.opinions.isNotEmpty()
                tgl.visibility = if (hasOp) View.VISIBLE else View.GONE
                // The panel is rebuilt on every bind. Removing old rows first prevents duplicates
                // in recycled holders.
                pan.removeAllViews()
                if (m.opinionsExpanded && hasOp) {
                    pan.visibility = View.VISIBLE
                    for (op in m.opinions) {
                        val tv = TextView(holder.itemView.context).apply {
                            text = "• $op"
                            setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.textSecondary))
                            textSize = 13f
                        }
                        pan.addView(tv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT))
                    }
                    // The label counts the opinions, so three opinions show the number 3.
                    tgl.text = "收起 ${m.opinions.size} 位模型意见 ▾"
                } else {
                    pan.visibility = View.GONE
                    if (hasOp) tgl.text = "查看 ${m.opinions.size} 位模型意见 ▸"
                }
                // The expanded state is stored on the UiMsg, so it survives recycling. The
                // listener uses the position captured at bind time.
                tgl.setOnClickListener {
                    m.opinionsExpanded = !m.opinionsExpanded
                    list.getOrNull(position)?.let { notifyItemChanged(position) }
                }
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * tvBubble is required in both layouts. The other views are nullable, and binding
             * skips them when a layout lacks them.
             */
            val bubble: TextView = v.findViewById(R.id.tvBubble)
            val img: ImageView? = v.findViewById(R.id.imgPhoto)
            val wrapImg: FrameLayout? = v.findViewById(R.id.wrapPhoto)
            val opinionsToggle: TextView? = v.findViewById(R.id.tvOpinionToggle)
            val opinionsPanel: LinearLayout? = v.findViewById(R.id.opinionsPanel)
        }
    }
}
