package com.eldevan.aidoctor2

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsultationTest : AppTest() {
    @Test fun newConsultationPicksMember() {
        signIn()
        val main = launch(MainActivity::class.java)
        val fab = main.findViewById<View>(R.id.fabAdd)
        fab.performClick()
        waitToast("请先在「我的」中创建本人档案")

        addMember("张伟")
        fab.performClick()
        val first = follow(ChatActivity::class.java)
        assertTrue(first.intent.getBooleanExtra("is_new_session", false))
        assertEquals("张伟的AI问诊", first.intent.getStringExtra("title"))

        addMember("李华", "wife")
        fab.performClick()
        waitDialog("本次问诊对象").click("李华")
        val chat = follow(ChatActivity::class.java)
        val sid = chat.intent.getStringExtra("session_id")
        val lihua = Api.profiles(app).first { it.name == "李华" }
        val s = Api.sessions(app).first { it.id == sid }
        assertEquals(listOf("李华的AI问诊", lihua.id.toString()), listOf(s.title, s.memberId.toString()))
    }
}
