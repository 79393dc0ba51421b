package com.eldevan.aidoctor2

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    private fun submit(act: LoginActivity, user: String, pwd: String) {
        act.findViewById<EditText>(R.id.etUsername).setText(user)
        act.findViewById<EditText>(R.id.etPassword).setText(pwd)
        act.findViewById<TextView>(R.id.btnAction).performClick()
    }

    @Test fun registerThenLogin() {
        val act = launch(LoginActivity::class.java)
        submit(act, "alice", "")
        assertEquals("请输入用户名和密码", toast())
        act.findViewById<TextView>(R.id.tvToggle).performClick()
        assertEquals("注册", act.findViewById<TextView>(R.id.btnAction).text.toString())
        submit(act, "alice", "secret")
        follow(MainActivity::class.java)
        assertTrue(Settings.token(app).isNotEmpty())
        assertEquals("alice", Settings.userName(app))

        Settings.clearToken(app)
        val again = launch(LoginActivity::class.java)
        submit(again, "alice", "wrong")
        waitToast("用户名或密码错误")
        assertEquals("", Settings.token(app))
        submit(again, "alice", "secret")
        follow(MainActivity::class.java)
    }

    @Test fun savedTokenSkipsLogin() {
        signIn()
        val act = launch(LoginActivity::class.java)
        assertTrue(act.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
