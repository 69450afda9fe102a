/*
 * Runs one of two background jobs, chosen by the constructor used. The logo job checks whether any
 * view still waits for a logo, then loads it from a disk cache or downloads and stores it, puts
 * the result in the memory cache or marks it pending, and hands the waiting entries to the main
 * thread. The error job turns a failed map query into a user message on the activity, but only if
 * no newer load has started since the task was made. Both jobs reuse the same four fields with
 * different meanings.
 */
package app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

// kind 0 loads a logo into the cache, kind 1 reports a failed OpenStreetMap query
class BackgroundTask3 : Runnable {
    val kind: Int

    /**
     * For the logo job this is the wanted pixel size; for the error job it holds the load
     * generation that was current when the task was made.
     */
    val sizePx: Int

    /**
     * The cache directory for the logo job and the activity for the error job.
     */
    val target: Any

    /**
     * The logo id for the logo job and the caught exception for the error job.
     */
    val payload: Serializable

    constructor(sizePx: Int, target: MainActivity, payload: Exception) {
        this.kind = 1
        this.sizePx = sizePx
        this.target = target
        this.payload = payload
    }

    constructor(cacheDir: File, logoId: String, sizePx: Int) {
        kind = 0
        target = cacheDir
        payload = logoId
        this.sizePx = sizePx
    }

    override fun run() {
        when (kind) {
            0 -> {
                val cacheDir = target as File
                val logoId = payload as String
                var hasListener = false
                // The lock order here is cacheKeys first, then viewUrls. A waiting entry counts
                // only if its view is still alive and still mapped to this logo id, so views that
                // have since been given another logo do not keep the job going.
                synchronized(LogoCache.cacheKeys) {
                    val list = LogoCache.cacheKeys[logoId]
                    if (list != null && list.isNotEmpty()) {
                        for (entry in list) {
                            val view = entry.view.get()
                            if (view != null && synchronized(LogoCache.viewUrls) { LogoCache.viewUrls[view] } == logoId) {
                                hasListener = true
                                break
                            }
                        }
                    }
                    // With no live waiter the key is dropped and the job ends before any disk or
                    // network work.
                    if (!hasListener) LogoCache.cacheKeys.remove(logoId)
                }
                if (!hasListener) return
                val dir = File(cacheDir, "logos").apply { mkdirs() }
                // Slashes in the id become underscores so that the id forms a single file name
                // inside the logos folder.
                val file = File(dir, logoId.replace('/', '_') + ".webp")
                var bmp: Bitmap? = null
                try {
                    if (file.exists()) bmp = BitmapFactory.decodeFile(file.path)
                    if (bmp == null) {
                        var conn: HttpURLConnection? = null
                        try {
                            conn = URL("https://play-lh.googleusercontent.com/$logoId=s${
                                sizePx.coerceIn(48, 192)
                            }-rw").openConnection() as HttpURLConnection
                            conn.connectTimeout = 10000
                            conn.readTimeout = 15000
                            // Only an HTTP 200 reply is read; any other status, a timeout or a
                            // thrown error leaves bmp null.
                            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                                val bytes =
                                    conn.inputStream.use { it.readBytes() }
                                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                // Bytes are written to disk only after they decode, so the cache
                                // file is never filled from a reply that does not decode.
                                if (bmp != null) file.outputStream()
                                    .use { it.write(bytes) }
                            }
                        } catch (_: Exception) {
                        } finally {
                            try {
                                conn?.disconnect()
                            } catch (_: Exception) {
                            }
                        }
                    }
                } catch (_: Exception) {
                }
                // A failed load is recorded in pendingUrls instead of the bitmap cache.
                if (bmp != null) LogoCache.bitmapCache.put(logoId, bmp)
                else synchronized(LogoCache.pendingUrls) {
                    LogoCache.pendingUrls.add(logoId)
                }
                // Waiters are removed only after the cache has been updated, and then all of them
                // are passed, with the bitmap or null, to a Fetch posted on the main handler.
                val list = synchronized(LogoCache.cacheKeys) {
                    LogoCache.cacheKeys.remove(logoId)
                }
                list?.let { LogoCache.mainHandler.post(Fetch(it, logoId, bmp, 4)) }
            }

            else -> {
                val activity = target as MainActivity
                val error = payload as Exception
                // A task whose saved generation no longer equals AppUtils.loadGeneration belongs
                // to an older query and does nothing.
                if (sizePx != AppUtils.loadGeneration) return
                activity.restoredFlag = false
                val isExc = error is ErrorListException
                // The retryable flag takes precedence over partial, and an exception of any other
                // type always gets the unreachable-server text.
                val server =
                    if (isExc && (error as ErrorListException).retryable)
                        EventHelper.formatText(
                            "Die OpenStreetMap-Server haben zu lange gebraucht. Bitte " +
                                "erneut versuchen oder einen kleineren Umkreis wählen."
                        )
                    else if (isExc && (error as ErrorListException).partial)
                        EventHelper.formatText(
                            "Die OpenStreetMap-Server sind gerade ausgelastet. Bitte in etwa " +
                                "30 Sekunden erneut versuchen."
                        )
                    else
                        EventHelper.formatText(
                            "Kein OpenStreetMap-Server erreichbar."
                        )
                // For an error list each entry goes on its own line; other exceptions give their
                // message, or an empty string when it is null.
                val technical =
                    if (isExc) (error as ErrorListException).errors.joinToString("\n") {
                        it.toString()
                    } else error.message.orEmpty()
                // A blank technical part leaves only the user text, with no trailing newline.
                activity.locationMessage =
                    if (technical.isBlank()) server
                    else server + "\n" + technical
                // The city picker is redrawn only when it is open; otherwise the message waits in
                // locationMessage.
                if (activity.cityPickerOpen)
                    AppUtils.render1(activity, null)
            }
        }
    }
}
