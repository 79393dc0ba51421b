package com.eldevan.aidoctor2

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTest() {
    @Test fun serverThemeAndLogout() {
        signIn()
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_profile
        waitFor("profile page") { main.findViewById<TextView>(R.id.tvThemeMode) != null }
        val url = Settings.baseUrl(app)

        main.findViewById<TextView>(R.id.rowServer).performClick()
        val d = waitDialog("服务器地址")
        val input = d.window!!.decorView.find { it is EditText } as EditText
        assertEquals(url, input.text.toString())
        input.setText(" $url/ ")
        d.click("保存")
        assertEquals(url, Settings.baseUrl(app))

        fun label() = resumed!!.findViewById<TextView>(R.id.tvThemeMode)?.text?.toString()
        assertEquals("自动 ›", label())
        for ((text, mode) in listOf("白天 ›" to AppCompatDelegate.MODE_NIGHT_NO, "夜间 ›" to AppCompatDelegate.MODE_NIGHT_YES, "自动 ›" to null)) {
            resumed!!.findViewById<android.view.View>(R.id.rowTheme).performClick()
            waitFor(text) { label() == text }
            if (mode != null) assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        assertEquals("auto", Settings.themeMode(app))

        resumed!!.findViewById<TextView>(R.id.btnLogout).performClick()
        follow(LoginActivity::class.java)
        assertEquals("", Settings.token(app))
    }
}
