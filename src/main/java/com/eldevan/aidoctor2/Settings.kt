/*
 * Keeps local configuration in one private shared-preferences file: the server base address, the
 * login token, the user name and the theme mode, each under its own key. Readers fall back to a
 * default when a key is absent. Writers use apply, so saves go to disk asynchronously.
 * resolveNight turns the stored theme mode into a day-or-night decision.
 */
package com.eldevan.aidoctor2

import android.content.Context

import java.util.Calendar

/** 本地配置：服务器地址 + token */
object Settings {
    private const val PREFS = "cfg"
    const val DEFAULT_BASE = "https://doctor.example"

    fun baseUrl(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("base_url", DEFAULT_BASE) ?: DEFAULT_BASE

    fun saveBaseUrl(ctx: Context, url: String) {
        // Stored without surrounding spaces or trailing slashes, so " x// " is saved as "x".
        val clean = url.trim().trimEnd('/')
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("base_url", clean).apply()
    }

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "") ?: ""

    fun saveToken(ctx: Context, token: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("token", token).apply()

    /** 退出登录：清除本地凭据 */
    fun clearToken(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").apply()

    fun saveUser(ctx: Context, name: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("user_name", name).apply()

    fun userName(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user_name", "") ?: ""

    // 日间/夜间模式：auto=按时钟判定，day=强制日间，night=强制夜间
    fun themeMode(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("theme_mode", "auto") ?: "auto"

    fun saveThemeMode(ctx: Context, mode: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("theme_mode", mode).apply()

    /** 当前是否应为夜间（按用户设置；auto 按时钟 22:00–6:00 判定） */
    fun resolveNight(): Boolean = when (themeMode(App.instance)) {
        "day" -> false
        "night" -> true
        else -> {
            // Reached for "auto" and for any other stored value that is neither "day" nor "night",
            // using the device's local hour.
            val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // Night runs from 22:00 to 05:59; hour 23 or 3 gives true, hour 6 or 21 gives false.
            h >= 22 || h < 6
        }
    }
}
