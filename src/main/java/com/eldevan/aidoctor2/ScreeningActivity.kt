/*
 * Shows a screening questionnaire chosen by the "kind" extra, lets the user pick one option per
 * question, and sends the chosen option indices off for scoring. onCreate reads the kind and
 * member extras, wires the buttons, then load fetches the paper on a background thread and
 * installs QAdapter on the UI thread. QAdapter draws each question's options as radio buttons and
 * records picks in the shared answers map, keyed by question position. submit checks that every
 * question has an answer, turns the map into an ordered list and posts it on another background
 * thread. The result appears in a dialog whose button closes the screen.
 */
package com.eldevan.aidoctor2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScreeningActivity : AppCompatActivity() {
    /**
     * Set from the intent and used both to fetch and to submit, so the scored paper is the one
     * shown; a missing extra becomes an empty string.
     */
    private lateinit var kind: String
    private var memberId = 0
    private var memberName = ""
    /**
     * Each pair is a question text and its option labels; list order gives the positions used as
     * keys in answers and as indices in the submitted list.
     */
    private val questions = mutableListOf<Pair<String, List<String>>>()
    private val answers = HashMap<Int, Int>()    // 题号 -> 选项索引
    /**
     * Assigned only after the paper arrives, so nothing may read it before load succeeds.
     */
    private lateinit var adapter: QAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screening)
        kind = intent.getStringExtra("kind") ?: ""
        memberId = intent.getIntExtra("member_id", 0)
        memberName = intent.getStringExtra("member_name") ?: ""

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }
        findViewById<RecyclerView>(R.id.rvQuestions).layoutManager = LinearLayoutManager(this)
        load()
    }

    private fun load() {
        // The network call runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        Thread {
            try {
                val p = Api.screeningPaper(this, kind)
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    findViewById<TextView>(R.id.tvTitle).text = p.title
                    findViewById<TextView>(R.id.tvIntro).text = p.intro
                    questions.clear(); questions.addAll(p.questions)
                    adapter = QAdapter()
                    findViewById<RecyclerView>(R.id.rvQuestions).adapter = adapter
                }
            } catch (e: Exception) {
                redirectIfAuthError(this, e)
                runOnUiThread {
                    // With no paper there is nothing to show, so the screen closes after the
                    // message.
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_SHORT).show(); finish()
                }
            }
        }.start()
    }

    private fun submit() {
        // Before the paper arrives there is nothing to answer or send.
        if (questions.isEmpty()) return
        // answers holds one entry per answered question, so the size gap is the count left; 10
        // questions with 7 answered reports 3.
        if (answers.size < questions.size) {
            Toast.makeText(this, "还有 ${questions.size - answers.size} 题没作答", Toast.LENGTH_SHORT).show()
            return
        }
        // Builds one option index per question in question order, using 0 for any position missing
        // from the map.
        val list = (0 until questions.size).map { answers[it] ?: 0 }
        // The disabled button blocks a second submit while the request runs; the failure path
        // re-enables it and restores its label.
        val btn = findViewById<Button>(R.id.btnSubmit); btn.isEnabled = false; btn.text = "评估中…"
        Thread {
            try {
                val r = Api.submitScreening(this, kind, list, memberId, memberName)
                runOnUiThread {
                    // A screen that was left or recreated meanwhile has no window for the dialog.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(this)
                        .setTitle("初筛结果：${r.label}（得分${r.total}）")
                        .setMessage(r.advice)
                        .setPositiveButton("好的，存入报告") { _, _ -> finish() }
                        .setCancelable(false).show()
                }
            } catch (e: Exception) {
                redirectIfAuthError(this, e)
                runOnUiThread {
                    btn.isEnabled = true; btn.text = "提交，查看结果"
                    Toast.makeText(this, "提交失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    inner class QAdapter : RecyclerView.Adapter<QAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvQ: TextView = v.findViewById(R.id.tvQuestion)
            val rg: RadioGroup = v.findViewById(R.id.rgOptions)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false))
        override fun getItemCount() = questions.size
        override fun onBindViewHolder(h: VH, position: Int) {
            val (q, opts) = questions[position]
            h.tvQ.text = "${position + 1}. $q"
            // Holders are reused across rows, so the previous row's buttons and listener are
            // cleared before rebuilding; restoring isChecked below then happens with no listener
            // attached.
            h.rg.removeAllViews(); h.rg.setOnCheckedChangeListener(null)
            opts.forEachIndexed { i, o ->
                val rb = RadioButton(this@ScreeningActivity).apply {
                    text = o; textSize = 14f; setPadding(8, 12, 8, 12)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                h.rg.addView(rb)
                // Re-checks a saved choice when a row is bound again after scrolling.
                if (answers[position] == i) rb.isChecked = true
            }
            h.rg.setOnCheckedChangeListener { _, checkedId ->
                val idx = h.rg.indexOfChild(this@ScreeningActivity.findViewById<View>(checkedId))
                if (idx >= 0) answers[position] = idx
            }
        }
    }
}
