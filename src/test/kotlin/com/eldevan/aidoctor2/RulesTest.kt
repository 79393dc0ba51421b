package com.eldevan.aidoctor2

import android.media.AudioRecord
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord

/** The rules that the jobs rest on. */
class RulesTest : AppTest() {

    @Test fun riskLabelsAndBadgesAgree() {
        for ((risk, label, bg) in listOf(
            Triple("HIGH", "高风险", R.drawable.bg_badge_red), Triple("紧急", "高风险", R.drawable.bg_badge_red),
            Triple("medium", "中风险", R.drawable.bg_badge_orange), Triple("低", "低风险", R.drawable.bg_badge_green),
            Triple("", "待评估", R.drawable.bg_badge_gray), Triple("观察", "观察", R.drawable.bg_badge_gray))) {
            assertEquals(label, riskOf(risk)); assertEquals(bg, bgOf(risk))
        }
    }

    @Test fun relationNamesInListAndPicker() {
        assertEquals(listOf("本人", "配偶", "孩子", "家人", "舅舅"), listOf("self", "wife", "child", "", "舅舅").map { relationName(it) })
        val act = launch(AppCompatActivity::class.java)
        val members = listOf(Profile(1, "李华", "女", "1982", "", "", "", "wife"), Profile(2, "小明", "男", "", "", "", "", ""))
        var picked: Profile? = null
        MemberPickerDialog.show(act, members, "本次问诊对象", "选择一位家庭成员") { picked = it }
        val d = waitDialog("本次问诊对象")
        assertTrue(d.window!!.decorView.allText().contains("配偶 · 1982年"))
        assertTrue(d.window!!.decorView.allText().contains("家人"))
        d.click("小明")
        assertEquals(2, picked!!.id)
        assertFalse(d.isShowing)
    }

    @Test fun settingsTrimAddressAndResolveNight() {
        Settings.saveBaseUrl(app, "  http://10.0.2.2:8000//  ")
        assertEquals("http://10.0.2.2:8000", Settings.baseUrl(app))
        Settings.saveThemeMode(app, "day"); assertFalse(Settings.resolveNight())
        Settings.saveThemeMode(app, "night"); assertTrue(Settings.resolveNight())
        Settings.saveThemeMode(app, "auto")
        val saved = TimeZone.getDefault()
        try {
            for ((hour, night) in listOf(21 to false, 22 to true, 0 to true, 5 to true, 6 to false)) {
                atLocalHour(hour)
                assertEquals("hour $hour", night, Settings.resolveNight())
            }
            // App applies the saved mode at start.
            Settings.saveThemeMode(app, "night"); App.instance.onCreate()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally { TimeZone.setDefault(saved) }
    }

    /** Picks a time zone in which the clock now shows [hour]. */
    private fun atLocalHour(hour: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        var off = (hour - utc + 24) % 24
        if (off > 14) off -= 24
        TimeZone.setDefault(TimeZone.getTimeZone(if (off >= 0) "GMT+$off" else "GMT$off"))
    }

    @Test fun apiErrors() {
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
            web.enqueue(MockResponse().setResponseCode(400).setBody("""{"detail":"用户名已存在"}"""))
            web.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
            web.enqueue(MockResponse().setBody("""{"token":""}"""))
            Settings.saveBaseUrl(app, web.url("/").toString())
            Settings.saveToken(app, "old"); Settings.saveUser(app, "old user")
            try { Api.sessions(app); fail() } catch (e: AuthException) {}
            for (msg in listOf("用户名已存在", "请求失败", "服务器未返回 token")) {
                try { Api.auth(app, "bob", "pw", true); fail() } catch (e: Exception) { assertEquals(msg, e.message) }
            }
            assertEquals("old", Settings.token(app)); assertEquals("old user", Settings.userName(app))
        }
    }

    @Test fun wavRecorderHeaderAndTooShort() {
        val dir = File(app.cacheDir, "uploads").apply { mkdirs() }
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> Tone.silence }
        val none = WavRecorder(dir); none.start()
        assertNull(none.stop())
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> Tone() }
        val rec = WavRecorder(dir); rec.start(); Thread.sleep(300)
        val b = rec.stop()!!.readBytes()
        fun le(at: Int, n: Int) = (0 until n).sumOf { (b[at + it].toInt() and 0xff) shl (8 * it) }
        assertEquals("RIFF", String(b, 0, 4)); assertEquals("WAVE", String(b, 8, 4)); assertEquals("data", String(b, 36, 4))
        assertEquals(b.size - 8, le(4, 4)); assertEquals(b.size - 44, le(40, 4))
        assertEquals(listOf(1, 1, 16000, 32000, 2, 16), listOf(le(20, 2), le(22, 2), le(24, 4), le(28, 4), le(32, 2), le(34, 2)))
        assertTrue(b.size - 44 >= 4800)
    }

    @Test fun emptyInputIsRefused() {
        val edit = launch(MemberEditActivity::class.java)
        edit.findViewById<TextView>(R.id.btnSave).performClick()
        assertEquals("请输入姓名", toast())
        assertFalse(edit.isFinishing)
    }
}
