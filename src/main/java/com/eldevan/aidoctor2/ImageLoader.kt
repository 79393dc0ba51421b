package com.eldevan.aidoctor2

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.OkHttpClient
import okhttp3.Request

/** 加载服务器图片：子线程下载，主线程设置。 */
object ImageLoader {
    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun load(url: String, iv: ImageView) {
        Thread {
            try {
                val bmp = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (r.isSuccessful) BitmapFactory.decodeStream(r.body?.byteStream()) else null
                } ?: return@Thread
                handler.post { iv.setImageBitmap(bmp) }
            } catch (_: Exception) {}
        }.start()
    }
}
