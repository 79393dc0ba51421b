package com.eldevan.aidoctor2

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthChatTest : AppTest() {
    @Test fun observationReportOpensInDialog() {
        signIn(); addMember("张伟")
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.btnChatScreen).performClick()
        val chat = follow(ChatActivity::class.java)
        assertEquals("张伟的健康闲聊", chat.intent.getStringExtra("title"))
        say(chat, "最近睡得不太好", "睡得不太好")
        assertFalse(dialog()?.isShowing == true)
        say(chat, "白天有点头晕", "健康闲聊观察报告")
        val d = waitDialog("接着聊")
        assertTrue(d.window!!.decorView.allText().contains("最近睡得不太好"))
        assertFalse(bubbles(chat).any { it.contains("位模型意见") })
    }
}
