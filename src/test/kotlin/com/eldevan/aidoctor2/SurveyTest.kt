/*
 * Runs the sampled health-habit questionnaire opened by a short press on the screening button. It
 * checks the empty-submit warning, a single answer, the report dialog, and closing the screen
 * before the report arrives. It then uses up the question bank through the API and checks that the
 * screen shows no questions and the used-up notice.
 */
package com.eldevan.aidoctor2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SurveyTest : AppTest() {
    @Test fun answerSubmitAndRunOut() {
        signIn(); addMember("张三")
        launch(MainActivity::class.java).findViewById<TextView>(R.id.btnScreening).performClick()
        val act = follow(SurveyActivity::class.java)
        val rv = act.findViewById<RecyclerView>(R.id.rvSections)
        // The server hands out at most five of the eight bank questions this member has not yet
        // answered.
        waitFor("questions") { rv.adapter?.itemCount == 5 }
        assertTrue(rowTexts(rv)[0].startsWith("1. 最近一个月您的睡眠质量如何？\n"))
        act.findViewById<TextView>(R.id.btnSubmit).performClick()
        assertEquals("至少回答一道题再提交", toast())

        // Option 2 of the sleep question is at that question's risk threshold, so the report marks
        // it as needing attention.
        rows(rv)[0].findViewById<RadioGroup>(R.id.rgOptions).getChildAt(2).performClick()
        assertEquals("已答 1/5 题", act.findViewById<TextView>(R.id.tvCheckedCount).text.toString())
        act.findViewById<TextView>(R.id.btnSubmit).performClick()
        val d = waitDialog("健康初筛研判报告")
        val msg = d.window!!.decorView.allText()
        assertTrue(msg, msg.contains("健康初筛报告·张三\n本次作答 1 题：\n1. [睡眠] 最近一个月您的睡眠质量如何？ —— 经常失眠（需关注）"))
        d.click("完成")
        assertTrue(act.isFinishing)

        // Left before the report comes: no dialog opens on the closed screen.
        val left = launch(SurveyActivity::class.java, act.intent)
        val rv2 = left.findViewById<RecyclerView>(R.id.rvSections)
        waitFor("more questions") { (rv2.adapter?.itemCount ?: 0) > 0 }
        rows(rv2)[0].findViewById<RadioGroup>(R.id.rgOptions).getChildAt(0).performClick()
        posted { left.findViewById<View>(R.id.btnSubmit).performClick(); left.findViewById<View>(R.id.btnBack).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog())

        val mid = Api.profiles(app)[0].id
        // Each submit records its question ids under the user and member, and pick skips recorded
        // ids, so the loop ends once all eight questions are answered.
        while (true) {
            val p = Api.surveyPick(app, mid)
            if (p.questions.isEmpty()) break
            Api.surveySubmit(app, p.batchId, mid, "张三", p.questions.map { Api.SurveyAnswer(it.id, it.options[0]) })
        }
        val again = launch(SurveyActivity::class.java,
            Intent(app, SurveyActivity::class.java).putExtra("member_id", mid).putExtra("member_name", "张三"))
        waitFor("no questions") { again.findViewById<TextView>(R.id.tvCheckedCount).text.toString() == "已答 0/0 题" }
        assertTrue(again.findViewById<TextView>(R.id.tvIntro).text.startsWith("题库的题目都问过啦"))
    }
}
