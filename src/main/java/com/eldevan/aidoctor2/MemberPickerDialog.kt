/*
 * Shows a dialog listing the given profiles, one tappable row each, and hands the tapped profile
 * to onPick. Each row shows the name's first character as an avatar, the full name, and a relation
 * label with an optional birth year. Tapping a row closes the dialog and then calls onPick; Cancel
 * only closes it, so onPick is never called.
 */
package com.eldevan.aidoctor2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 成员选择悬浮卡
 */
object MemberPickerDialog {

    fun show(
        activity: Context,
        profiles: List<Profile>,
        title: String,
        message: String,
        onPick: (Profile) -> Unit
    ) {
        val d = Dialog(activity)
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_member_picker, null)
        d.setContentView(v)
        // 透明窗口背景，宽度为屏幕的 86%
        d.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // E.g. a 1080 px wide screen gives 1080 × 0.86 = 928.8, truncated to 928.
            w.setLayout((activity.resources.displayMetrics.widthPixels * 0.86).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            w.findViewById<View>(android.R.id.content)?.alpha = 1f
        }

        v.findViewById<TextView>(R.id.tvPickerTitle).text = title
        v.findViewById<TextView>(R.id.tvPickerSub).text = message

        val list = v.findViewById<LinearLayout>(R.id.memberList)
        // An empty list adds no rows, leaving only the Cancel button.
        profiles.forEach { p ->
            val item = LayoutInflater.from(activity).inflate(R.layout.item_member_pick, list, false)
            // An empty name yields an empty avatar.
            item.findViewById<TextView>(R.id.tvAvatar).text = p.name.take(1)
            item.findViewById<TextView>(R.id.tvName).text = p.name
            val rel = relationName(p.relation)
            // E.g. relation "wife" and birthYear "1980" give "配偶 · 1980年"; a blank year shows only
            // "配偶".
            val year = if (p.birthYear.isNotBlank()) " · ${p.birthYear}年" else ""
            item.findViewById<TextView>(R.id.tvSub).text = "$rel$year"
            item.setOnClickListener {
                // Dismissed first, so onPick can open new screens without this dialog staying on
                // top.
                d.dismiss()
                onPick(p)
            }
            list.addView(item)
        }

        v.findViewById<TextView>(R.id.btnCancel).setOnClickListener { d.dismiss() }
        d.show()
    }

    /**
     * An unknown code is shown as-is; a blank one becomes 家人.
     */
    private fun relationName(r: String): String = when (r) {
        "self" -> "本人"
        "spouse", "wife" -> "配偶"
        "parent" -> "父母"
        "child" -> "子女"
        "sibling" -> "兄弟姐妹"
        else -> r.ifBlank { "家人" }
    }
}
