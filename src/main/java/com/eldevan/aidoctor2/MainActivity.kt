package com.eldevan.aidoctor2

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/** 主页：底部导航切换 问诊 / 报告 / 我的。 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnNavigationItemSelectedListener { item ->
            show(when (item.itemId) {
                R.id.nav_reports -> ReportsFragment()
                R.id.nav_profile -> ProfileFragment()
                else -> SessionsFragment()
            })
            true
        }
        // 重建（如切换主题）时由 FragmentManager 恢复页面，也不再重复检查更新
        if (savedInstanceState == null) {
            show(SessionsFragment())
            Updater.check(this)
        }
    }

    private fun show(f: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, f).commit()
    }
}
