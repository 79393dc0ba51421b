/*
 * Shows the user's consultation sessions in a list and starts the flows that create new sessions.
 * Every Api call runs on a plain background Thread and hands its result back through
 * runOnUiThread, where isAdded is checked first because the fragment may be gone by then. The list
 * is reloaded from onResume and after each delete. The adapter draws rows, sends taps to a report
 * screen or back into chat, and sends long presses to delete. The consultation, health-chat,
 * survey and screening flows share one pattern: fetch profiles, stop with a toast when there are
 * none, continue directly with a single profile, and otherwise ask through MemberPickerDialog.
 */
package com.eldevan.aidoctor2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SessionsFragment : Fragment() {
    /**
     * Read by SessionAdapter as this exact instance, so updates must clear and refill it rather
     * than build a new list.
     */
    private val sessions = mutableListOf<SessionItem>()
    /**
     * Assigned in onCreateView, which runs before onResume triggers the first load.
     */
    private lateinit var adapter: SessionAdapter
    private val loadLock = Any()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_sessions, container, false)
        val rv = v.findViewById<RecyclerView>(R.id.rvSessions)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // Because the adapter gets the fragment's own list, calling notifyDataSetChanged after a
        // refill is enough to redraw the rows.
        adapter = SessionAdapter(sessions)
        rv.adapter = adapter
        v.findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener { createSessionFlow() }
        v.findViewById<View>(R.id.btnScreening).setOnClickListener { startSurveyFlow() }
        // Returning true consumes the long press, so the survey flow on the normal click does not
        // also start.
        v.findViewById<View>(R.id.btnScreening).setOnLongClickListener { showScreeningPicker(); true }
        v.findViewById<View>(R.id.btnChatScreen).setOnClickListener { startChatScreenFlow() }
        return v
    }

    private fun loadSessions() {
        // Context and activity are captured up front because the thread outlives this call; if the
        // fragment is already detached, nothing is loaded.
        val ctx = context ?: return
        val act = activity ?: return
        Thread {
            // The lock serialises overlapping loads, such as onResume and the reload after a
            // delete. The list itself changes only on the main thread, where the adapter reads it.
            synchronized(loadLock) {
                try {
                    val list = Api.sessions(ctx)
                    act.runOnUiThread {
                        // The request can finish after the fragment is detached, and skipping here
                        // avoids touching a dead adapter or view.
                        if (!isAdded) return@runOnUiThread
                        sessions.clear()
                        sessions.addAll(list)
                        // createdAt is compared as text, so newest-first order holds only while
                        // its format sorts in time order.
                        sessions.sortByDescending { it.createdAt }
                        adapter.notifyDataSetChanged()
                        val empty = sessions.isEmpty()
                        // view can already be null here, and the safe calls then leave the empty
                        // label untouched.
                        view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = if (empty) View.VISIBLE else View.GONE
                    }
                } catch (e: Exception) {
                    // The error goes to redirectIfAuthError before the toast, and the toast is
                    // still queued afterwards.
                    redirectIfAuthError(ctx, e)
                    act.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        Toast.makeText(ctx, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Api.profiles is a network call, so this runs off the main thread. Whether the member is
     * picked by the user or chosen automatically, the flow ends in startSessionFor.
     */
    private fun createSessionFlow() {
        val ctx = context ?: return
        val act = activity ?: return
        Thread {
            try {
                val profiles = Api.profiles(ctx)
                // With no profile, no session can be tied to a member, so the flow ends with a
                // hint to create one.
                if (profiles.isEmpty()) {
                    act.runOnUiThread {
                        Toast.makeText(ctx, "请先在「我的」中创建本人档案", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                // A single profile skips the picker. startSessionFor starts its own thread, so it
                // can be called here as well as from the picker's main-thread callback.
                if (profiles.size == 1) {
                    startSessionFor(ctx, act, profiles[0])
                    return@Thread
                }
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // The picker must be shown on the main thread; its callback creates the
                    // session for the chosen member.
                    MemberPickerDialog.show(
                        activity = act,
                        profiles = profiles,
                        title = "本次问诊对象",
                        message = "选择一位家庭成员开始问诊",
                    ) { p -> startSessionFor(ctx, act, p) }
                }
            } catch (e: Exception) {
                redirectIfAuthError(ctx, e)
                act.runOnUiThread {
                    Toast.makeText(ctx, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 成员显示标签：姓名 · 关系，有出生年份时再加年份。
     */
    private fun labelOf(p: Profile): String {
        val rel = relationName(p.relation)
        // A blank birthYear drops the year part, so the label ends at the relation name.
        val year = if (p.birthYear.isNotBlank()) " · ${p.birthYear}年" else ""
        return "${p.name} · $rel$year"
    }

    private fun unusedNames(names: List<String>): List<String> = names

    private fun startSessionFor(ctx: Context, act: FragmentActivity, p: Profile) {
        Thread {
            try {
                // The same title is sent to the server and passed as the ChatActivity title extra.
                val t = "${p.name}的AI问诊"
                val sid = Api.createSession(ctx, t, p.id)
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // is_new_session marks a freshly created session; rows opened from the list
                    // leave this extra out.
                    startActivity(
                        Intent(ctx, ChatActivity::class.java)
                            .putExtra("session_id", sid).putExtra("title", t)
                            .putExtra("is_new_session", true),
                    )
                }
            } catch (e: Exception) {
                redirectIfAuthError(ctx, e)
                act.runOnUiThread {
                    Toast.makeText(ctx, e.message ?: "创建失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    /** 「健康闲聊」：选择家庭成员后创建 screen 类型的会话。 */
    private fun startChatScreenFlow() {
        val ctx = context ?: return
        val act = activity ?: return
        Thread {
            try {
                val profiles = Api.profiles(ctx)
                if (profiles.isEmpty()) {
                    act.runOnUiThread {
                        if (!isAdded) return@runOnUiThread  // Fragment 已销毁则不弹 Toast
                        Toast.makeText(ctx, "请先在「我的」中创建本人档案", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                if (profiles.size == 1) {
                    startChatScreenFor(ctx, act, profiles[0])
                } else {
                    act.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        MemberPickerDialog.show(
                            activity = act, profiles = profiles,
                            title = "和谁闲聊",
                            message = "选择一位家庭成员开始健康闲聊",
                        ) { p -> startChatScreenFor(ctx, act, p) }
                    }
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

    private fun startChatScreenFor(ctx: Context, act: FragmentActivity, p: Profile) {
        Thread {
            try {
                val t = "${p.name}的健康闲聊"
                // The only change from startSessionFor's request is the fourth argument "screen",
                // apart from the title text.
                val sid = Api.createSession(ctx, t, p.id, "screen")
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    startActivity(
                        Intent(ctx, ChatActivity::class.java)
                            .putExtra("session_id", sid).putExtra("title", t)
                            .putExtra("is_new_session", true),
                    )
                }
            } catch (e: Exception) {
                redirectIfAuthError(ctx, e)
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    Toast.makeText(ctx, "创建失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made while another screen was in front, such
        // as a session that was just created.
        loadSessions()
    }

    private fun startSurveyFlow() {
        val act = activity ?: return
        val ctx = context ?: return
        Thread {
            try {
                val profiles = Api.profiles(ctx)
                // Unlike the other flows, the profile count is checked here on the main thread,
                // because openSurvey calls startActivity directly and needs the fragment attached.
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    if (profiles.isEmpty()) { Toast.makeText(ctx, "请先在「我的」中创建本人档案", Toast.LENGTH_LONG).show(); return@runOnUiThread }
                    if (profiles.size == 1) openSurvey(ctx, profiles[0])
                    else MemberPickerDialog.show(
                        act, profiles,
                        title = "初筛对象",
                        message = "选择为哪位家庭成员做全面健康初筛",
                    ) { p -> openSurvey(ctx, p) }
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

    private fun openSurvey(ctx: Context, p: Profile) {
        // SurveyActivity receives the member only as id and name extras.
        startActivity(Intent(ctx, SurveyActivity::class.java).putExtra("member_id", p.id).putExtra("member_name", p.name))
    }

    /**
     * Long press on the screening button: the user first chooses a questionnaire kind, then a
     * member, and then ScreeningActivity opens.
     */
    private fun showScreeningPicker() {
        val act = activity ?: return
        val ctx = context ?: return
        Thread {
            try {
                // The two requests run one after the other; if either throws, only the failure
                // toast is shown.
                val list = Api.screeningList(ctx)
                val profiles = Api.profiles(ctx)
                act.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // Each entry is read as kind, display name and question count; for example, an
                    // entry whose third value is 12 is listed as its name followed by （12题）.
                    val names = list.map { "${it.second}（${it.third}题）" }.toTypedArray()
                    AlertDialog.Builder(act).setTitle("选择初筛问卷").setItems(names) { _, which ->
                        val kind = list[which].first
                        // Profiles are checked only after a questionnaire is picked, so with no
                        // profiles the questionnaire menu still appears first.
                        if (profiles.isEmpty()) { Toast.makeText(ctx, "请先在「我的」中创建本人档案", Toast.LENGTH_LONG).show(); return@setItems }
                        if (profiles.size == 1) openScreening(ctx, kind, profiles[0])
                        else MemberPickerDialog.show(
                            act, profiles,
                            title = "筛查对象",
                            message = "选择为哪位家庭成员做筛查",
                        ) { p -> openScreening(ctx, kind, p) }
                    }.setNegativeButton("取消", null).show()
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

    private fun openScreening(ctx: Context, kind: String, p: Profile) {
        startActivity(Intent(ctx, ScreeningActivity::class.java).putExtra("kind", kind).putExtra("member_id", p.id).putExtra("member_name", p.name))
    }

    /** 删除会话前确认；进行中的会话额外提示聊天记录不可恢复。 */
    private fun confirmDelete(s: SessionItem) {
        val act = activity ?: return
        // Status is matched ignoring case, so ACTIVE also counts. The same flag selects the
        // stronger warning and is passed to deleteSession.
        val active = s.status.equals("active", true)
        val msg = if (active) "该会话仍在进行中，确定要删除吗？\n删除后聊天记录不可恢复"
                  else "确定删除「${s.title}」吗？\n删除后不可恢复"
        AlertDialog.Builder(act)
            .setTitle("删除会话")
            .setMessage(msg)
            .setPositiveButton("删除") { _, _ ->
                val ctx = context ?: return@setPositiveButton
                Thread {
                    try {
                        Api.deleteSession(ctx, s.id, active)
                        act.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show()
                            // The list is fetched again rather than the row being removed locally,
                            // so what is shown reflects the server after the delete.
                            loadSessions()
                        }
                    } catch (e: Exception) {
                        redirectIfAuthError(ctx, e)
                        act.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            Toast.makeText(ctx, "删除失败：${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * As an inner class it reads the fragment's list directly and can call startActivity,
     * requireContext and confirmDelete on the fragment.
     */
    private inner class SessionAdapter(private val list: List<SessionItem>) : RecyclerView.Adapter<SessionAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tvTitle)
            val time: TextView = v.findViewById(R.id.tvTime)
            val status: TextView = v.findViewById(R.id.tvStatus)
            val reportDot: View = v.findViewById(R.id.viewReport)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
            return VH(v)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val s = list[position]
            holder.title.text = s.title
            holder.time.text = s.createdAt.ifBlank { "" }
            // A non-blank report counts as done whatever the status, and done is tested before
            // closed. For example, status closed with a report shows the green finished badge.
            val done = s.status.equals("finished", true) || s.status.equals("done", true) || s.report.isNotBlank()
            val closed = s.status.equals("closed", true)
            when {
                done -> { holder.status.text = "已完成"; holder.status.setBackgroundResource(R.drawable.bg_badge_green) }
                closed -> { holder.status.text = "已关闭"; holder.status.setBackgroundResource(R.drawable.bg_badge_gray) }
                else -> { holder.status.text = "进行中"; holder.status.setBackgroundResource(R.drawable.bg_badge_orange) }
            }
            // The dot marks sessions that have a report, independently of the badge.
            holder.reportDot.visibility = if (s.report.isNotBlank()) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // A non-blank report already makes done true, so this branch depends only on the
                // report. For example, a session with status finished but a blank report opens in
                // ChatActivity.
                if (done && s.report.isNotBlank()) {
                    startActivity(
                        Intent(requireContext(), ReportDetailActivity::class.java)
                            .putExtra("title", s.title).putExtra("date", s.createdAt)
                            .putExtra("risk", s.riskLevel).putExtra("report", s.report),
                    )
                } else {
                    // 未出报告的会话点击后在 ChatActivity 中继续同一会话
                    startActivity(
                        Intent(requireContext(), ChatActivity::class.java)
                            .putExtra("session_id", s.id)
                            .putExtra("title", s.title),
                    )
                }
            }
            // 长按删除会话（含进行中）
            holder.itemView.setOnLongClickListener {
                confirmDelete(s)
                // Returning true consumes the long press, so the row's click does not also fire.
                true
            }
        }
    }
}
