package com.eldevan.aidoctor2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhotoTest : AppTest() {
    private fun photo(chat: ChatActivity) =
        rows(chat.findViewById(R.id.rvChat)).first().findViewById<ImageView>(R.id.imgPhoto)

    @Test fun galleryPhotoUploadsAndLoadsFromHistory() {
        signIn(); addMember("张伟")
        val chat = openChat()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chat.findViewById<View>(R.id.btnPhoto).performClick()
        waitDialog("发送照片").click("拍照")
        val shot = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val out = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.eldevan.aidoctor2.fileprovider", out.authority)

        chat.findViewById<View>(R.id.btnPhoto).performClick()
        waitDialog("发送照片").click("从相册选择")
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val jpg = File(app.cacheDir, "rash.jpg")
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpg)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))

        waitFor("reply to the photo") { bubbles(chat).size == 2 && bubbles(chat)[1].contains("已收到张伟的照片") }
        assertEquals("（图片）", bubbles(chat)[0])
        assertTrue(photo(chat).drawable is BitmapDrawable)
        val sid = chat.intent.getStringExtra("session_id")!!
        val sent = Api.messages(app, sid)[0].photoPath
        assertTrue(sent, sent.startsWith(Settings.baseUrl(app) + "/files/"))

        val again = launch(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("session_id", sid))
        waitFor("history photo") { bubbles(again).size == 2 && photo(again).drawable is BitmapDrawable }
    }
}
