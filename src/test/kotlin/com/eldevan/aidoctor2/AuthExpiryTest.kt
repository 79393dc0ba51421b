package com.eldevan.aidoctor2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AuthExpiryTest : AppTest() {
    @Test fun expiredLoginReturnsToLogin() {
        signIn()
        Settings.saveToken(app, "expired")
        launch(MainActivity::class.java)
        follow(LoginActivity::class.java)
        assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"))
        assertEquals("", Settings.token(app))
    }
}
