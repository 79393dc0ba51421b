package com.eldevan.aidoctor2

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    @Test fun streamedReplyOpinionsEmergencyAndReport() {
        signIn(); addMember("张伟")
        val chat = openChat()
        val emergency = chat.findViewById<View>(R.id.btnEmergency)
        say(chat, "这两天咳嗽发烧", "您描述张伟的情况：「这两天咳嗽发烧」")
        assertEquals(View.GONE, emergency.visibility)
        val rv = chat.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChat)
        // The opinions come with "done", after the last streamed token.
        fun toggle() = rows(rv)[1].findViewById<TextView>(R.id.tvOpinionToggle)
        waitFor("opinions") { toggle().text.toString() == "查看 3 位模型意见 ▸" }
        toggle().performClick()
        waitFor("opinions open") { rows(rv)[1].findViewById<View>(R.id.opinionsPanel).visibility == View.VISIBLE }
        assertTrue(bubbles(chat)[1].contains("收起 3 位模型意见 ▾\n• 全科医生"))

        // An emergency reply comes whole in "done", with no token before it.
        say(chat, "刚才突然胸痛", "胸痛")
        assertEquals(View.VISIBLE, emergency.visibility)

        chat.findViewById<View>(R.id.btnEnd).performClick()
        waitDialog("结束后将生成诊断报告").click("结束")
        val report = waitDialog("诊断报告 · 高风险")
        assertTrue(report.window!!.decorView.allText().contains("【问诊报告】张伟的AI问诊"))
        report.click("查看完整报告")
        val detail = follow(ReportDetailActivity::class.java)
        assertTrue(detail.findViewById<TextView>(R.id.tvReport).text.contains("刚才突然胸痛"))
        assertTrue(!chat.findViewById<View>(R.id.btnEnd).isEnabled)
    }

    @Test fun thirdMessageRunsConsultationAndLocksInput() {
        signIn(); addMember("张伟")
        val chat = openChat()
        say(chat, "头疼", "头疼"); say(chat, "有点恶心", "恶心"); say(chat, "睡不好", "睡不好")
        waitDialog("诊断报告 · 中风险")
        assertTrue(!chat.findViewById<View>(R.id.btnEnd).isEnabled)
        chat.findViewById<TextView>(R.id.etInput).text = "还在吗"
        chat.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("会话已结束", toast())
        assertEquals("finished", Api.sessions(app).single().status)
    }

    @Test fun leavingNewEmptySessionDeletesIt() {
        signIn(); addMember("张伟")
        val chat = openChat()
        chat.findViewById<View>(R.id.btnBack).performClick()
        waitDialog("返回后将删除这条空白问诊").click("删除并返回")
        waitFor("left") { chat.isFinishing }
        assertTrue(Api.sessions(app).isEmpty())
    }
}
