/*
 * Lists the user's reports, reloading them when the view is created and again on every resume.
 * Only sessions with non-blank report text are kept, sorted by createdAt in descending order. Each
 * load fetches on a background thread while holding loadLock, then posts the refill of the shared
 * reports list and the adapter notify to the main thread. Tapping a row opens ReportDetailActivity
 * with the session's fields as extras. showScreeningPicker fetches the questionnaire kinds and
 * opens ScreeningActivity for the chosen one. riskOf and bgOf map a risk string to a label and a
 * badge drawable, for this list and for the detail screen alike.
 */
package com.eldevan.aidoctor2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ReportsFragment : Fragment() {
    private val reports = mutableListOf<SessionItem>()
    private lateinit var adapter: ReportAdapter
    /**
     * Serializes loads, so one load's request and refill never interleave with another load's.
     */
    private val loadLock = Any()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_reports, container, false)
        val rv = v.findViewById<RecyclerView>(R.id.rvReports)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // The adapter keeps a reference to this same list, so clearing and refilling reports
        // changes what it displays.
        adapter = ReportAdapter(reports)
        rv.adapter = adapter
        // onResume also calls loadReports, so the first display normally starts two loads, which
        // loadLock runs one after the other.
        loadReports()
        return v
    }

    private fun showScreeningPicker() {
        val act = activity ?: return
        val ctx = context ?: return
        Thread {
            try {
                val list = Api.screeningList(ctx)
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // Each entry is a triple: the second element is the display name and the third
                    // is the question count. The dialog index which maps straight back to list,
                    // and list[which].first is passed as the kind.
                    val names = list.map { "${it.second}（${it.third}题）" }.toTypedArray()
                    AlertDialog.Builder(act)
                        .setTitle("选择初筛问卷")
                        .setItems(names) { _, which ->
                            startActivity(
                                Intent(ctx, ScreeningActivity::class.java)
                                    .putExtra("kind", list[which].first)
                            )
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            } catch (e: Exception) {
                redirectIfAuthError(ctx, e)
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    Toast.makeText(ctx, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun loadReports() {
        // Returns without loading if the fragment is not attached to a context and an activity.
        val ctx = context ?: return
        val act = activity ?: return
        Thread {
            synchronized(loadLock) {
                try {
                    val list = Api.reportList(ctx)
                    act.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        // The adapter's list changes only here, on the main thread, next to its notify.
                        reports.clear()
                        reports.addAll(list.filter { it.report.isNotBlank() })
                        // Compares createdAt as plain strings, so the order follows their text
                        // form.
                        if (reports.size > 1) reports.sortByDescending { it.createdAt }  // 最新的在最上面
                        adapter.notifyDataSetChanged()
                        // The empty-state text is shown only when no report survived the filter.
                        view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = if (reports.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (e: Exception) {
                    redirectIfAuthError(ctx, e)
                    act.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        Toast.makeText(ctx, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        loadReports()
    }

    private inner class ReportAdapter(private val list: List<SessionItem>) :
        RecyclerView.Adapter<ReportAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tvTitle)
            val date: TextView = v.findViewById(R.id.tvDate)
            val risk: TextView = v.findViewById(R.id.tvRisk)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report, parent, false)
            return VH(view)
        }
        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val s = list[position]
            holder.title.text = s.title
            holder.date.text = s.createdAt
            val risk = s.riskLevel
            holder.risk.text = riskOf(risk)
            holder.risk.setBackgroundResource(bgOf(risk))
            // The listener captures s at bind time, so a recycled holder gets a fresh listener on
            // every bind.
            holder.itemView.setOnClickListener {
                startActivity(
                    Intent(requireContext(), ReportDetailActivity::class.java)
                        .putExtra("title", s.title)
                        .putExtra("date", s.createdAt)
                        .putExtra("risk", s.riskLevel)
                        .putExtra("report", s.report)
                        .putExtra("session_id", s.id)
                        .putExtra("is_screening", s.status == "screening")
                )
            }
        }
    }
}

/**
 * Matching is case-insensitive for the English keys. A non-blank unknown value such as "Critical"
 * is shown as is, and a blank one shows "待评估".
 */
fun riskOf(risk: String): String = when (risk.lowercase()) {
    "high", "高", "紧急" -> "高风险"
    "medium", "中" -> "中风险"
    "low", "低" -> "低风险"
    else -> if (risk.isNotBlank()) risk else "待评估"
}

/**
 * Uses the same keys as riskOf, so each label gets its badge colour. Any other value, including
 * blank, gets the gray badge.
 */
fun bgOf(risk: String): Int = when (risk.lowercase()) {
    "high", "高", "紧急" -> R.drawable.bg_badge_red
    "medium", "中" -> R.drawable.bg_badge_orange
    "low", "低" -> R.drawable.bg_badge_green
    else -> R.drawable.bg_badge_gray
}
