package com.eldevan.aidoctor2

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportsTest : AppTest() {
    @Test fun listAndDetails() {
        signIn(); addMember("张三")
        val mc = controller(MainActivity::class.java)
        val main = mc.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_reports
        waitFor("empty hint") { main.findViewById<View>(R.id.tvEmpty)?.visibility == View.VISIBLE }

        val mid = Api.profiles(app)[0].id
        val chat = openChat()
        say(chat, "胸痛半小时", "胸痛半小时")
        val report = Api.finish(app, chat.intent.getStringExtra("session_id")!!).first
        Api.submitScreening(app, "sleep", listOf(0, 0, 0), mid, "张三")

        val rv = main.findViewById<RecyclerView>(R.id.rvReports)
        // The reload on resume changes the list only on the main thread.
        posted { mc.pause().resume() }
        assertEquals(0, rv.adapter!!.itemCount)
        waitFor("reports") { rv.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvEmpty).visibility)
        fun texts(id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("睡眠自评·张三", "张三的AI问诊"), texts(R.id.tvTitle))
        assertEquals(listOf("低风险", "高风险"), texts(R.id.tvRisk))

        rows(rv)[1].performClick()
        val d = follow(ReportDetailActivity::class.java)
        assertEquals("高风险", d.findViewById<TextView>(R.id.tvRisk).text.toString())
        assertEquals(report, d.findViewById<TextView>(R.id.tvReport).text.toString())
        val dialog = d.findViewById<TextView>(R.id.tvDialog)
        waitFor("transcript") { dialog.text.isNotEmpty() }
        assertEquals(View.GONE, dialog.visibility)
        d.findViewById<View>(R.id.dialogToggle).performClick()
        assertEquals(View.VISIBLE, dialog.visibility)
        assertTrue(dialog.text.toString(), dialog.text.startsWith("我：胸痛半小时\n\nAI医生：您描述张三的情况：「胸痛半小时」。"))

        rows(rv)[0].performClick()
        assertEquals(View.GONE, follow(ReportDetailActivity::class.java).findViewById<View>(R.id.dialogToggle).visibility)
    }
}
