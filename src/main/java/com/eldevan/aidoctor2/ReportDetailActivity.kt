/*
 * Shows one report from the values passed in its launching intent: title, date, a risk badge and
 * the report text. When the report is not a screening and carries a session id, it fetches that
 * session's messages on a background thread. It formats them as a "speaker：content" transcript and
 * posts it to the main thread for a section that a tap toggles open and shut. For screening
 * reports, or when the id is missing, the toggle is hidden and no request is made.
 */
package com.eldevan.aidoctor2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ReportDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_detail)

        // Each missing extra falls back to a default. An absent risk becomes "", which riskOf
        // turns into "待评估" and bgOf into the gray badge.
        val title = intent.getStringExtra("title") ?: "AI问诊"
        val date  = intent.getStringExtra("date") ?: ""
        val risk  = intent.getStringExtra("risk") ?: ""
        val report = intent.getStringExtra("report") ?: ""
        val sessionId = intent.getStringExtra("session_id") ?: ""
        val isScreening = intent.getBooleanExtra("is_screening", false)

        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvDate).text = date
        findViewById<TextView>(R.id.tvRisk).apply {
            // Lowercases the risk before matching, so "HIGH" shows "高风险" on the red badge.
            text = riskOf(risk)
            setBackgroundResource(bgOf(risk))
        }
        findViewById<TextView>(R.id.tvReport).text =
            report.ifBlank { "暂无报告内容。" }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        val tvDialog = findViewById<TextView>(R.id.tvDialog)
        val dialogToggle = findViewById<View>(R.id.dialogToggle)
        val tvArrow = findViewById<TextView>(R.id.tvDialogArrow)

        // 展开/折叠对话记录
        var dialogOpen = false
        dialogToggle.setOnClickListener {
            dialogOpen = !dialogOpen
            tvDialog.visibility = if (dialogOpen) View.VISIBLE else View.GONE
            tvArrow.text = if (dialogOpen) "点击收起 ▾" else "点击展开 ▸"
        }

        // 非初筛才加载对话记录
        if (!isScreening && sessionId.isNotEmpty()) {
            Thread {
                try {
                    val msgs = Api.messages(this, sessionId)
                    val sb = StringBuilder()
                    for (m in msgs) {
                        val who = if (m.role == "user") "我" else "AI医生"
                        var content = m.content
                        // Voice text replaces the typed content, and a photo then adds a marker.
                        // For example, a message with blank content and a photo becomes "[图片]",
                        // while voice text plus a photo becomes "[语音] … [图片]".
                        if (m.voiceText.isNotBlank()) content = "[语音] ${m.voiceText}"
                        if (m.photoPath.isNotBlank()) {
                            content = if (content.isBlank()) "[图片]" else "$content [图片]"
                        }
                        // Messages that are still blank after this are left out of the transcript
                        // entirely.
                        if (content.isNotBlank()) {
                            sb.append("$who：$content\n\n")
                        }
                    }
                    runOnUiThread {
                        // The result can arrive after the user has left the screen, so nothing is
                        // written to the views once the activity is finishing.
                        if (isFinishing) return@runOnUiThread
                        // trim removes the blank line that follows the last entry.
                        val text = if (sb.isBlank()) "（无对话记录）" else sb.toString().trim()
                        tvDialog.text = text
                        // 默认折叠，不自动展开
                    }
                } catch (e: Exception) {
                    // Runs on the worker thread, before the failure text and toast are posted.
                    redirectIfAuthError(this@ReportDetailActivity, e)
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread
                        tvDialog.text = "（对话记录加载失败）"
                        Toast.makeText(this@ReportDetailActivity, "对话记录加载失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        } else {
            dialogToggle.visibility = View.GONE
        }
    }
}
