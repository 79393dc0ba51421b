/*
 * Builds the profile screen: the login user name, the family-member list, the add-member card, the
 * server-address dialog, the theme switch and logout. Every onResume runs loadProfiles, which
 * fetches profiles on a background thread and then swaps them into the shared members list on the
 * main thread. The adapter reads that same list. Tapping a member opens MemberEditActivity with
 * all its fields as extras. A long press deletes the member after confirmation and then reloads
 * the list.
 */
package com.eldevan.aidoctor2

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ProfileFragment : Fragment() {
    /**
     * MemberAdapter gets this same list object and holds no copy of its own, so it must only be
     * changed in place.
     */
    private val members = mutableListOf<Profile>()
    private lateinit var adapter: MemberAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_profile, container, false)
        // When the fragment has no context, the inflated view comes back without any listeners or
        // adapter.
        val ctx = context ?: return v

        v.findViewById<TextView>(R.id.tvUserName).text = Settings.userName(ctx)


        // 成员列表
        val rv = v.findViewById<RecyclerView>(R.id.rvMembers)
        rv.layoutManager = LinearLayoutManager(ctx)
        adapter = MemberAdapter(members)
        rv.adapter = adapter

        v.findViewById<View>(R.id.cardAddMember).setOnClickListener {
            // No extras are passed here, unlike the tap-to-edit path, which sends every profile
            // field.
            startActivity(Intent(requireContext(), MemberEditActivity::class.java))
        }

        // 服务器地址
        v.findViewById<View>(R.id.rowServer).setOnClickListener { showServerDialog() }

        // 主题模式：自动 / 白天 / 夜间 循环切换
        fun updateThemeLabel() {
            // Any stored mode other than "day" or "night" is shown as automatic.
            v.findViewById<TextView>(R.id.tvThemeMode).text = when (Settings.themeMode(requireContext())) {
                "day" -> "白天 ›"; "night" -> "夜间 ›"; else -> "自动 ›"
            }
        }
        updateThemeLabel()
        v.findViewById<View>(R.id.rowTheme).setOnClickListener {
            // Cycles auto → day → night → auto, so a stored "day" becomes "night"; an unknown
            // stored value restarts at "auto".
            val next = when (Settings.themeMode(requireContext())) {
                "auto" -> "day"; "day" -> "night"; else -> "auto"
            }
            // The mode is saved before updateThemeLabel runs, because that label reads the stored
            // setting.
            Settings.saveThemeMode(requireContext(), next)
            updateThemeLabel()
            AppCompatDelegate.setDefaultNightMode(
                if (Settings.resolveNight()) AppCompatDelegate.MODE_NIGHT_YES
                else AppCompatDelegate.MODE_NIGHT_NO)
        }

        v.findViewById<View>(R.id.btnLogout).setOnClickListener { activity?.let { logout(it) } }
        return v
    }

    /**
     * Reloading on each resume means edits made in MemberEditActivity show up when the user
     * returns.
     */
    override fun onResume() { super.onResume(); loadProfiles() }

    /**
     * Belongs to this fragment instance, so it orders only the loads started by this fragment.
     */
    private val loadLock = Any()

    private fun loadProfiles() {
        val ctx = context ?: return
        val act = activity ?: return
        Thread {
            // 串行锁：避免两次加载并发执行
            synchronized(loadLock) {
                try {
                    // This network call runs on the worker thread and holds the lock until it
                    // returns or fails.
                    val list = Api.profiles(ctx)
                    // Prefers the member marked "self", falls back to the first entry, and gives
                    // null for an empty list.
                    val self = list.find { it.relation == "self" } ?: list.firstOrNull()
                    act.runOnUiThread {
                        // The fragment may have been detached while the request ran, and then the
                        // views and the adapter must not be touched.
                        if (!isAdded) return@runOnUiThread
                        // The adapter's list changes only here, on the main thread, next to its notify.
                        members.clear(); members.addAll(list)
                        // The whole list is replaced, so every row is rebound.
                        adapter.notifyDataSetChanged()
                        refreshSummary(self)
                    }
                } catch (e: Exception) {
                    redirectIfAuthError(ctx, e)
                    act.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        // Falls back to a fixed message when the exception carries none.
                        Toast.makeText(ctx, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    private fun refreshSummary(self: Profile?) {
        // 头像取本人档案姓名的首字；还没有档案时取登录用户名
        val name = self?.name ?: Settings.userName(requireContext())
        // Shows only the first character, for example "张三" becomes "张"; an empty name leaves the
        // avatar blank.
        view?.findViewById<TextView>(R.id.avatarLetter)?.text = name.take(1)
    }

    private fun showServerDialog() {
        val input = EditText(requireContext()).apply {
            // The field is prefilled with the current address, and the text is saved as typed.
            setText(Settings.baseUrl(requireContext())); hint = "服务器地址"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("服务器地址").setView(input)
            .setPositiveButton("保存") { _, _ ->
                Settings.saveBaseUrl(requireContext(), input.text.toString())
                Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null).show()
    }

    // ===== 家庭成员列表适配器（点击编辑，长按删除）=====
    private inner class MemberAdapter(private val list: List<Profile>) :
        RecyclerView.Adapter<MemberAdapter.VH>() {
        /**
         * Looks up the three row views once per holder so binding does not search again.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.tvName)
            val relation: TextView = v.findViewById(R.id.tvRelation)
            val info: TextView = v.findViewById(R.id.tvInfo)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_member, parent, false)
            return VH(v)
        }
        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = list[position]
            holder.name.text = p.name
            holder.relation.text = relationName(p.relation)
            // Blank parts are dropped before joining, so gender "男" with birth year "1980" gives
            // "男 · 1980年生", and both blank gives an empty line.
            holder.info.text = listOf(
                p.gender.ifBlank { "" },
                if (p.birthYear.isBlank()) "" else "${p.birthYear}年生"
            ).filter { it.isNotEmpty() }.joinToString(" · ")

            // 点击 → 编辑该档案
            holder.itemView.setOnClickListener {
                // The click can arrive after the fragment is detached, and then nothing is opened.
                val ctx = context ?: return@setOnClickListener
                val i = Intent(ctx, MemberEditActivity::class.java).apply {
                    // The extra keys use snake_case names, so the edit screen must read these
                    // exact keys.
                    putExtra("id", p.id); putExtra("name", p.name); putExtra("gender", p.gender)
                    putExtra("birth_year", p.birthYear); putExtra("conditions", p.conditions)
                    putExtra("allergies", p.allergies); putExtra("medications", p.medications)
                    putExtra("relation", p.relation)
                    putExtra("family_history", p.familyHistory)
                    putExtra("surgery_history", p.surgeryHistory)
                    putExtra("blood_type", p.bloodType)
                    putExtra("smoking", p.smoking)
                    putExtra("drinking", p.drinking)
                    putExtra("phone", p.phone)
                    putExtra("address", p.address)
                }
                startActivity(i)
            }

            // 长按 → 删除档案
            holder.itemView.setOnLongClickListener {
                // The long press is still consumed when the fragment is detached, so no click
                // follows it.
                val ctx = context ?: return@setOnLongClickListener true
                val act = activity ?: return@setOnLongClickListener true
                AlertDialog.Builder(ctx)
                    .setTitle("删除${p.name}档案？")
                    .setMessage("删除后无法恢复")
                    .setPositiveButton("删除") { _, _ ->
                        Thread {
                            try {
                                // The delete runs on its own thread and does not take loadLock;
                                // only the reload it triggers does.
                                Api.deleteProfile(ctx, p.id)
                                act.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show()
                                    // Reloads from the server rather than removing the row
                                    // locally, so the list matches what the server returned.
                                    loadProfiles()
                                }
                            } catch (e: Exception) {
                                redirectIfAuthError(ctx, e)
                                act.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(ctx, e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }.start()
                    }
                    .setNegativeButton("取消", null).show()
                // Returning true marks the long press as handled.
                true
            }
        }
    }
}

/**
 * Maps known relation codes to labels, shows "家人" for a blank value, and returns any other value
 * unchanged, so "brother" stays "brother".
 */
fun relationName(r: String) = when (r) {
    "self" -> "本人"; "parent" -> "父母"; "wife" -> "配偶"; "child" -> "孩子"; else -> if (r.isBlank()) "家人" else r
}
