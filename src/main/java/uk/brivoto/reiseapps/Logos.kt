package uk.brivoto.reiseapps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Logos, die von Google Play (play-lh.googleusercontent.com) geladen, in mem gecacht und
 * auf dem Gerät in cacheDir/logos abgelegt werden.
 */
object Logos {
    private const val BASE = "https://play-lh.googleusercontent.com/"
    /**
     * Both the limit and sizeOf are in bytes. The cache therefore holds about 8 MiB of decoded
     * bitmaps, not 8 million entries.
     */
    private val mem = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    // In dieser Sitzung bereits vergeblich versuchte IDs — sie werden nicht erneut geladen.
    private val failed = HashSet<String>()

    /**
     * Slashes in the ID become underscores, so every ID maps to a single file directly inside
     * "logos". The folder is created on each call.
     */
    private fun file(dir: File, ic: String): File =
        File(File(dir, "logos").apply { mkdirs() }, "${ic.replace('/', '_')}.webp")

    /** Sofort aus dem Speicher-Cache, sonst null. */
    fun cached(ic: String): Bitmap? = mem[ic]

    /**
     * Lädt das Logo (Geräte-Cache → Play-Download) und setzt es — wenn die ImageView
     * noch dieselbe ID zeigt — auf dem Main-Thread; Fehlschlag → [onFail].
     */
    fun load(cacheDir: File, ic: String, px: Int, iv: ImageView, onFail: () -> Unit) {
        // The tag is set before the async work starts. A result for a view that has since been
        // reused for another ID is then dropped at the tag check below.
        iv.tag = ic
        synchronized(failed) { if (ic in failed) { onFail(); return } }
        pool.execute {
            val f = file(cacheDir, ic)
            var bmp: Bitmap? = null
            try {
                // A missing or undecodable file gives null and falls through to the download.
                bmp = if (f.exists()) BitmapFactory.decodeFile(f.path) else null
                if (bmp == null) {
                    // The requested size is clamped. For example, px 300 gives "=s192-rw" and px
                    // 20 gives "=s48-rw".
                    val dpx = px.coerceIn(48, 192)
                    val conn = (URL("$BASE$ic=s$dpx-rw").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000; readTimeout = 15_000
                    }
                    try {
                        if (conn.responseCode == 200) {
                            val bytes = conn.inputStream.use { it.readBytes() }
                            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // Bytes are written only after they decode, so the file cache holds
                            // only decodable images.
                            if (bmp != null) f.writeBytes(bytes)
                        }
                    } finally { conn.disconnect() }
                }
            } catch (_: Exception) { }
            val bitmap = bmp
            // A non-200 reply, a decode failure or an exception marks the ID failed for the rest
            // of the process. A bitmap decoded before a write error is still kept.
            if (bitmap != null) mem.put(ic, bitmap) else synchronized(failed) { failed += ic }
            main.post {
                if (iv.tag != ic) return@post
                if (bitmap != null) iv.setImageBitmap(bitmap) else onFail()
            }
        }
    }
}
