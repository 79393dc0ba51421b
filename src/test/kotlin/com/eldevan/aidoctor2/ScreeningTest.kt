/*
 * Drives the questionnaire flow opened by a long press on the main screen. It picks the anxiety
 * questionnaire from the list dialog and checks that submit sends nothing before the questions
 * load. It checks the warning shown while answers are missing, then answers every question, reads
 * the scored result and stores it as a report. A second run checks that leaving the screen before
 * the result arrives opens no dialog.
 */
package com.eldevan.aidoctor2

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

class ScreeningTest : AppTest() {
    @Test fun pickAnswerAndStore() {
        signIn(); addMember("张三")
        launch(MainActivity::class.java).findViewById<TextView>(R.id.btnScreening).performLongClick()
        val list = waitDialog("选择初筛问卷")
        assertTrue(list.window!!.decorView.allText().contains("情绪自评（4题）"))
        list.click("焦虑自评（3题）")
        // Before the paper has come, a tap on submit sends nothing.
        val act = server.holding { follow(ScreeningActivity::class.java).also { it.findViewById<View>(R.id.btnSubmit).performClick() } }
        assertTrue(act.findViewById<View>(R.id.btnSubmit).isEnabled)
        val rv = act.findViewById<RecyclerView>(R.id.rvQuestions)
        waitFor("questions") { rv.adapter?.itemCount == 3 }
        act.findViewById<TextView>(R.id.btnSubmit).performClick()
        assertEquals("还有 3 题没作答", toast())

        // Row i gets option i, so the answers are 0, 1 and 2. The server sums them to 3 out of a
        // possible 9. Since 3×3 is not below 9 but is below 18, the risk is medium, and only the
        // third item, with a score of 2, is listed as scoring high.
        rows(rv).forEachIndexed { i, row -> row.findViewById<RadioGroup>(R.id.rgOptions).getChildAt(i).performClick() }
        act.findViewById<TextView>(R.id.btnSubmit).performClick()
        val d = waitDialog("初筛结果：焦虑自评：轻度焦虑（得分3）")
        assertTrue(d.window!!.decorView.allText().contains("总分 3/9，存在一定焦虑，建议调整作息、多与家人沟通，两周后再测一次。得分较高的项目：对各种事情担忧过多。"))
        d.click("好的，存入报告")
        assertTrue(act.isFinishing)
        val r = Api.reportList(app).single()
        assertEquals(listOf("焦虑自评·张三", "screening", "medium"), listOf(r.title, r.status, r.riskLevel))

        // Left before the result comes: no dialog opens on the closed screen.
        val left = launch(ScreeningActivity::class.java, act.intent)
        waitFor("questions again") { left.findViewById<RecyclerView>(R.id.rvQuestions).adapter?.itemCount == 3 }
        rows(left.findViewById(R.id.rvQuestions)).forEach { it.findViewById<RadioGroup>(R.id.rgOptions).getChildAt(0).performClick() }
        posted { left.findViewById<View>(R.id.btnSubmit).performClick(); left.findViewById<View>(R.id.btnBack).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog())
    }
}
