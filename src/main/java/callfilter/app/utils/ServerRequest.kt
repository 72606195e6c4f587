package callfilter.app.utils

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The app's server: the "Settings" preference "server", by default "https://api.dbhost.example/". */
fun serverAddress(context: Context): String =
    context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("server", null) ?: "https://api.dbhost.example/"

/**
 * Posts the fields, form-encoded, to the server's path and returns the connection, whose answer
 * the caller reads. Connecting and reading each time out after 15 s.
 */
fun postToServer(context: Context, path: String, fields: Map<String, String>): HttpURLConnection {
    val conn = URL(serverAddress(context) + path).openConnection() as HttpURLConnection
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    val body = fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
    conn.outputStream.use { it.write(body.toByteArray()) }
    return conn
}
