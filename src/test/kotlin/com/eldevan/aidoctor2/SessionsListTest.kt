/*
 * Checks the session list on the main screen: the empty hint when there are no sessions, then one
 * active and one finished session with their badges after a reload on resume. It also checks that
 * taps open the report or the chat, and that a confirmed delete removes the active session.
 */
package com.eldevan.aidoctor2

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionsListTest : AppTest() {
    @Test fun listOpenAndDelete() {
        signIn(); addMember("张三")
        val mc = controller(MainActivity::class.java)
        val main = mc.get()
        waitFor("empty hint") { main.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        val mid = Api.profiles(app)[0].id
        // These sessions are made through the API, out of the screen's sight. The server stamps
        // each one with a strictly rising time, so the newer active session sorts first.
        val done = Api.createSession(app, "旧问诊", mid)
        val report = Api.finish(app, done).first
        val active = Api.createSession(app, "新问诊", mid)

        val rv = main.findViewById<RecyclerView>(R.id.rvSessions)
        // The reload on resume changes the list only on the main thread.
        posted { mc.pause().resume() }
        assertEquals(0, rv.adapter!!.itemCount)
        waitFor("sessions") { rv.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvEmpty).visibility)
        fun col(id: Int) = rows(rv).map { it.findViewById<View>(id) }
        fun texts(id: Int) = col(id).map { (it as TextView).text.toString() }
        assertEquals(listOf("新问诊", "旧问诊"), texts(R.id.tvTitle))
        assertEquals(listOf("进行中", "已完成"), texts(R.id.tvStatus))
        // Active rows get the orange badge and finished rows get the green one. Only the finished
        // row shows the report marker.
        assertEquals(listOf(R.drawable.bg_badge_orange, R.drawable.bg_badge_green),
            col(R.id.tvStatus).map { shadowOf(it.background).createdFromResId })
        assertEquals(listOf(View.GONE, View.VISIBLE), col(R.id.viewReport).map { it.visibility })

        rows(rv)[1].performClick()
        assertEquals(report, follow(ReportDetailActivity::class.java).findViewById<TextView>(R.id.tvReport).text.toString())
        rows(rv)[0].performClick()
        assertEquals(active, follow(ChatActivity::class.java).intent.getStringExtra("session_id"))

        rows(rv)[0].performLongClick()
        // The active session asks for confirmation, because the server refuses to delete an active
        // session unless confirm=1 is sent.
        waitDialog("该会话仍在进行中").click("删除")
        waitToast("已删除")
        waitFor("row gone") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("旧问诊"), texts(R.id.tvTitle))
        assertEquals(listOf(done), Api.sessions(app).map { it.id })
    }
}
