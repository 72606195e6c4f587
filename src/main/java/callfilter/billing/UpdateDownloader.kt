package callfilter.billing

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Subscription check against the app's server: `<server>verify` answers "1" for a valid
 * subscription. Any other answer, or none, stores "isSubscribed" as false.
 */
class UpdateDownloader(val context: Context) {

    fun checkSubscription(token: String, order: String, mode: Int) {
        verify(token, order, mode)
    }

    fun start(token: String, signature: String, mode: Int) {
        verify(token, signature, mode)
    }

    fun setSubscribedAndToken(token: String, order: String, mode: Int) {
        verify(token, order, mode)
    }

    private fun verify(token: String, order: String, mode: Int) {
        Thread {
            val pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val server = pref.getString("server", "https://api.dbhost.example/")
            val answer = try {
                val conn = URL("${server}verify").openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = "token=" + URLEncoder.encode(token, "UTF-8") +
                        "&order=" + URLEncoder.encode(order, "UTF-8") + "&mode=" + mode
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.inputStream.bufferedReader().use { it.readText() }.trim()
            } catch (e: Exception) {
                Log.d("Callfilter", "Subscription check failed: $e")
                ""
            }
            pref.edit().putBoolean("isSubscribed", answer == "1").apply()
        }.start()
    }
}
