package com.eldevan.aidoctor2

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MembersTest : AppTest() {
    @Test fun addEditDeleteMember() {
        signIn("alice")
        val mc = controller(MainActivity::class.java)
        val main = mc.get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_profile
        fun letter() = main.findViewById<TextView>(R.id.avatarLetter)?.text?.toString()
        waitFor("user name's letter") { letter() == "a" }

        main.findViewById<View>(R.id.cardAddMember).performClick()
        val add = follow(MemberEditActivity::class.java)
        add.findViewById<EditText>(R.id.etName).setText("王芳")
        add.findViewById<RadioGroup>(R.id.rgGender).check(R.id.rbFemale)
        add.findViewById<EditText>(R.id.etBirthYear).setText("1980")
        add.findViewById<View>(R.id.btnSave).performClick()
        waitFor("saved") { add.isFinishing }
        assertEquals("保存成功", toast())

        mc.pause().resume()
        val rv = main.findViewById<RecyclerView>(R.id.rvMembers)
        waitFor("member row") { rowTexts(rv).size == 1 }
        assertTrue(rowTexts(rv)[0].contains("王芳\n本人\n女 · 1980年生"))
        assertEquals("王", letter())

        rows(rv)[0].performClick()
        val edit = follow(MemberEditActivity::class.java)
        assertEquals("编辑成员档案", edit.title.toString())
        assertTrue(edit.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals("王芳", edit.findViewById<EditText>(R.id.etName).text.toString())
        edit.findViewById<EditText>(R.id.etName).setText("王芳芳")
        edit.findViewById<Spinner>(R.id.spRelation).setSelection(2)
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitFor("patched") { edit.isFinishing }
        val saved = Api.profiles(app).single()
        assertEquals(listOf("王芳芳", "wife", "1980"), listOf(saved.name, saved.relation, saved.birthYear))

        val up = launch(MemberEditActivity::class.java)
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home))
        assertTrue(up.isFinishing)

        mc.pause().resume()
        waitFor("edited row") { rowTexts(rv).firstOrNull()?.contains("王芳芳\n配偶") == true }
        rows(rv)[0].performLongClick()
        waitDialog("删除王芳芳档案？").click("删除")
        waitFor("row deleted") { rowTexts(rv).isEmpty() }
        assertTrue(Api.profiles(app).isEmpty())
        assertFalse(main.isFinishing)

        // The reload changes the list only on the main thread; a relation the editor lacks survives a save.
        addMember("李娜", "spouse")
        posted { mc.pause().resume() }
        assertEquals(0, rv.adapter!!.itemCount)
        waitFor("spouse row") { rowTexts(rv).size == 1 }
        rows(rv)[0].performClick()
        val spouse = follow(MemberEditActivity::class.java)
        spouse.findViewById<View>(R.id.btnSave).performClick()
        waitFor("kept") { spouse.isFinishing }
        assertEquals("spouse", Api.profiles(app).single().relation)
    }
}
