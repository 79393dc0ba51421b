/*
 * Calls the symptom questionnaire API directly: it checks the paper's sections and the age worked
 * out from the birth year, then submits three items and checks the verdict.
 */
package com.eldevan.aidoctor2

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyPaperTest : AppTest() {
    @Test fun paperAndJudgement() {
        signIn(); addMember("张三", birthYear = "1980")
        val mid = Api.profiles(app)[0].id
        val paper = Api.surveyPaper(app, mid)
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1980, paper.age)
        assertEquals(listOf("全身症状", "呼吸与心血管", "消化系统", "神经与情绪"), paper.sections.map { it.title })
        assertEquals(5 to "胸痛或胸口压迫感", paper.sections[1].items[1])
        assertEquals(14, paper.totalItems)

        // Item 5, chest pain, is an emergency sign, so the risk is high. Pneumonia and cold each
        // match two items, and pneumonia's severity of 3 puts it first.
        val r = Api.submitSurvey(app, listOf(1, 4, 5), mid, "张三")
        assertEquals("high", r.riskLevel)
        assertEquals(listOf("胸痛或胸口压迫感"), r.emergency)
        assertEquals(Api.SurveyCandidate("肺炎", 3, listOf("发热（体温≥37.3℃）", "咳嗽、咳痰")), r.candidates[0])
        assertTrue(r.conclusion, r.conclusion.startsWith("张三本次勾选了 3 项症状"))
    }
}
