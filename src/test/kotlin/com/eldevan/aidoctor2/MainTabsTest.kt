package com.eldevan.aidoctor2

import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test

class MainTabsTest : AppTest() {
    @Test fun bottomNavSwitchesPages() {
        signIn()
        val main = launch(MainActivity::class.java)
        fun page(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        assertEquals(SessionsFragment::class.java, page()!!.javaClass)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals(listOf("问诊", "报告", "我的"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        for ((id, cls) in listOf(R.id.nav_reports to ReportsFragment::class.java, R.id.nav_profile to ProfileFragment::class.java,
                R.id.nav_sessions to SessionsFragment::class.java)) {
            nav.selectedItemId = id
            waitFor(cls.simpleName) { page()?.javaClass == cls }
        }
    }
}
