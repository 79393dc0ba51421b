package com.eldevan.aidoctor2

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class App : Application() {
    companion object {
        /** Settings.resolveNight 读配置用 */
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // 启动时按保存的主题模式应用日间/夜间
        AppCompatDelegate.setDefaultNightMode(
            if (Settings.resolveNight()) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO)
    }
}
