/*
 * Shows one member's screening questionnaire and sends the chosen answers for a judgement report.
 * onCreate reads the member from the intent and calls load, which fetches a paper on a worker
 * thread, keeps its batch id and fills the list on the main thread. Each tapped option is stored
 * in choiceMap by question id, which both the counter and submit read. submit sends the batch,
 * member and answers on a worker thread and ends in a report dialog that closes the screen.
 */
package com.eldevan.aidoctor2

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SurveyActivity : AppCompatActivity() {
    private var memberId = 0
    private var memberName = ""
    private var batchId = ""
    private val questions = mutableListOf<Api.SurveyQ>()
    /**
     * Question id to chosen option text, so choosing again replaces the answer and the map size is
     * the answered count.
     */
    private val choiceMap = hashMapOf<Int, String>()
    private lateinit var adapter: QAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        memberId = intent.getIntExtra("member_id", 0)
        memberName = intent.getStringExtra("member_name") ?: ""
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "健康初筛·$memberName"
        findViewById<Button>(R.id.btnSubmit).text = "提交，生成研判报告"
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }
        findViewById<RecyclerView>(R.id.rvSections).layoutManager = LinearLayoutManager(this)
        load()
    }

    private fun updateCount() {
        findViewById<TextView>(R.id.tvCheckedCount).text = "已答 ${choiceMap.size}/${questions.size} 题"
    }

    private fun load() {
        Thread {
            try {
                val paper = Api.surveyPick(this, memberId)
                // Written before the list is built, so any answer that exists later belongs to
                // this paper's batch.
                batchId = paper.batchId
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    questions.clear()
                    questions.addAll(paper.questions)
                    findViewById<TextView>(R.id.tvIntro).text =
                        if (questions.isEmpty()) "题库的题目都问过啦，暂时没有新题目。管理员可在后台继续添加题目。"
                        else "共${questions.size}道选择题，凭实际情况选就行，没有标准答案。" +
                            "可以随时点底部按钮提交，不想答的题跳过也没关系。"
                    // The adapter only exists once the paper has arrived, so no option can be
                    // tapped and choiceMap stays empty before then.
                    adapter = QAdapter()
                    findViewById<RecyclerView>(R.id.rvSections).adapter = adapter
                    updateCount()
                }
            } catch (e: Exception) {
                // On an auth failure this also clears the token and opens login; either way the
                // screen then closes.
                redirectIfAuthError(e)
                runOnUiThread {
                    Toast.makeText(this, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    private fun submit() {
        if (choiceMap.isEmpty()) { Toast.makeText(this, "至少回答一道题再提交", Toast.LENGTH_LONG).show(); return }
        // Disabled so a second tap cannot send the answers twice while the request runs; the
        // failure path re-enables it.
        findViewById<Button>(R.id.btnSubmit).isEnabled = false
        findViewById<Button>(R.id.btnSubmit).text = "正在生成研判报告…"
        // Read here on the main thread, which is the only one that writes choiceMap.
        val answers = choiceMap.map { Api.SurveyAnswer(it.key, it.value) }
        Thread {
            try {
                val r = Api.surveySubmit(this, batchId, memberId, memberName, answers)
                // A survey that was left or recreated meanwhile has no window for the dialog.
                runOnUiThread { if (!isFinishing && !isDestroyed) showResult(r) }
            } catch (e: Exception) {
                redirectIfAuthError(e)
                runOnUiThread {
                    findViewById<Button>(R.id.btnSubmit).isEnabled = true
                    findViewById<Button>(R.id.btnSubmit).text = "提交，生成研判报告"
                    Toast.makeText(this, "提交失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun showResult(r: Api.SurveyJudgeResult) {
        AlertDialog.Builder(this)
            .setTitle("健康初筛研判报告")
            .setMessage(r.report + "\n\n（报告已存档，可到「报告」页随时查看）")
            .setCancelable(false)
            .setPositiveButton("完成") { _, _ -> finish() }
            .show()
    }

    inner class QAdapter : RecyclerView.Adapter<QAdapter.QVH>() {
        inner class QVH(v: View) : RecyclerView.ViewHolder(v) {
            val tvQ: TextView = v.findViewById(R.id.tvQuestion)
            val rg: RadioGroup = v.findViewById(R.id.rgOptions)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QVH =
            QVH(LayoutInflater.from(parent.context).inflate(R.layout.item_survey_question, parent, false))
        override fun getItemCount(): Int = questions.size
        override fun onBindViewHolder(h: QVH, pos: Int) {
            val q = questions[pos]
            h.tvQ.text = "${pos + 1}. ${q.question}"
            // Held views are reused for other positions, so the previous question's buttons and
            // listeners are dropped and rebuilt.
            h.rg.removeAllViews()
            for (opt in q.options) {
                val rb = RadioButton(this@SurveyActivity)
                rb.text = opt
                rb.textSize = 14f
                rb.setPadding(6, 10, 6, 10)
                // Set before the listener is attached, so restoring a saved answer writes nothing;
                // e.g. choiceMap[7] = "often" rechecks that option when question 7 scrolls back.
                rb.isChecked = choiceMap[q.id] == opt
                rb.setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        choiceMap[q.id] = opt
                        updateCount()
                    }
                }
                h.rg.addView(rb)
            }
        }
    }
}
