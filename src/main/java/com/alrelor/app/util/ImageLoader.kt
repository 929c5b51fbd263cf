package com.alrelor.app.util

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an image off the main thread and sets it on the main thread. A blank URL leaves the
 * view as it is, and failures are silent.
 */
object ImageLoader {
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun load(ctx: Context, url: String, iv: ImageView) = load(iv, url)

    fun load(iv: ImageView, url: String?) {
        if (url.isNullOrBlank()) return
        Thread {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 30000
                val bm = try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
                if (bm != null) main.post { iv.setImageBitmap(bm) }
            } catch (_: Throwable) {}
        }.start()
    }
}
