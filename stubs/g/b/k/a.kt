// Stand-in for the download library's task: downloads over HttpURLConnection on the caller's thread.
package g.b.k

import g.b.b
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import g.b.a as DownloadError

class a(private val request: d_2) {
    /** Start. */
    var l: () -> Unit = {}
    /** Pause; never called, downloads are not paused. */
    var m: () -> Unit = {}
    /** Progress, bytes so far. */
    var j: (Long) -> Unit = {}

    /** Downloads to dirPath + fileName, then calls listener.b() or listener.a(error). */
    fun d(listener: b) {
        l()
        val file = File(request.dirPath + request.fileName)
        val error = try {
            val conn = URL(request.url).openConnection() as HttpURLConnection
            try {
                request.d?.let { conn.setRequestProperty("User-Agent", it) }
                val code = conn.responseCode
                if (code in 200..299) {
                    conn.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var total = 0L
                            var count = input.read(buffer)
                            while (count >= 0) {
                                output.write(buffer, 0, count)
                                total += count
                                j(total)
                                count = input.read(buffer)
                            }
                        }
                    }
                    null
                } else {
                    DownloadError("HTTP $code", code)
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            DownloadError(e.toString(), 0)
        }
        if (error == null) {
            listener.b()
        } else {
            file.delete()
            listener.a(error)
        }
    }
}
