/*
 * Exercises the update check on the main screen. An optional release offers a "later" button and,
 * without install permission, asks for that permission. A forced release cannot be dismissed; it
 * downloads fully, then fails the package check, leaving no file and starting no installer. The
 * test also checks that neither a finished activity nor one destroyed during the download gets a
 * dialog.
 */
package com.eldevan.aidoctor2

import android.app.ProgressDialog
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdaterTest : AppTest() {
    @Test fun releasePromptsDownloadsAndFailsPackageCheck() {
        signIn()
        // The payload is a plain run of counting bytes rather than a package, which is why the
        // later check fails.
        server.publishRelease(2, "1.1", "修复若干问题", false, ByteArray(300_000) { it.toByte() })
        launch(MainActivity::class.java)
        val offer = waitDialog("发现新版本 v1.1")
        val offerText = offer.window!!.decorView.allText()
        assertTrue(offerText, offerText.contains("修复若干问题") && offerText.contains("以后再说"))
        offer.click("立即更新")
        waitDialog("需要安装权限").click("取消")

        server.publishRelease(3, "1.2", "", true, ByteArray(300_000) { it.toByte() })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val main = launch(MainActivity::class.java)
        val forced = waitDialog("发现新版本 v1.2")
        assertFalse(forced.window!!.decorView.allText().contains("以后再说"))
        assertFalse(shadowOf(forced).isCancelable)
        forced.click("立即更新")
        val failed = waitDialog("安装包校验失败，请稍后重试")
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        assertEquals(100, progress.progress)
        val apk = File(app.cacheDir, "family-doctor-update.apk")
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)

        // A check that comes back after its activity has finished shows nothing.
        failed.click("知道了")
        main.finish()
        posted { Updater.check(main) }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog())

        // An activity destroyed during the download gets no dialog once the download ends.
        val mc = controller(MainActivity::class.java)
        val offer2 = waitDialog("发现新版本 v1.2")
        // The download request waits on the server's lock until the block ends, so the activity is
        // destroyed before any bytes arrive.
        server.holding { offer2.click("立即更新"); mc.pause().stop().destroy() }
        val shown = ShadowDialog.getShownDialogs().size
        val pd = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().last()
        waitFor("download checked") { pd.progress == 100 && !apk.exists() }
        Thread.sleep(200)  // the failure is posted right after the file is deleted
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog count is taken after the destroy, so an unchanged count means the failure
        // opened nothing.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
