/*
 * Main-thread helpers for toasts, expired logins and logout, sharing one main-looper handler so
 * any thread may call them.
 */
package com.eldevan.aidoctor2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

private val mainHandler = Handler(Looper.getMainLooper())

/** 线程安全的 Toast：在任意线程调用都会自动切到主线程显示。 */
fun Context.safeToast(msg: String) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    } else {
        mainHandler.post { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }
}

/** token 失效时提示并跳转登录页。 */
fun Context.redirectIfAuthError(t: Throwable) {
    if (t is AuthException) {
        // Cleared at once on the calling thread; only the toast and navigation wait for the main
        // thread.
        Settings.clearToken(this)
        mainHandler.post {
            Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
            val i = Intent(this, LoginActivity::class.java)
            // Clearing the task leaves login as the only activity; NEW_TASK also permits starting
            // from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(i)
        }
    }
}

/**
 * The extension already compiles to a static (Context, Throwable) method, so this needs another
 * JVM name.
 */
@JvmName("redirectIfAuthErrorOf")
fun redirectIfAuthError(ctx: Context, t: Throwable) = ctx.redirectIfAuthError(t)

/** 退出登录：清除 token，回到登录页。 */
fun Activity.logout() {
    Settings.clearToken(this)
    val i = Intent(this, LoginActivity::class.java)
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(i)
    finish()
}

@JvmName("logoutOf")
fun logout(activity: Activity) = activity.logout()
