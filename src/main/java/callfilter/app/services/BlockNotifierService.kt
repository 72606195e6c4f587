package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Reports a blocked call (extras "phone" and "timestamp") to `<server>report` so the number can
 * be rechecked. The job is retried when the server can't be reached or answers 5xx.
 */
class BlockNotifierService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val phone = params.extras.getString("phone") ?: ""
        val timestamp = params.extras.getInt("timestamp", 0)
        val server = getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("server", null) ?: "https://api.dbhost.example/"
        Thread {
            var retry = true
            try {
                val body = "phone=" + URLEncoder.encode(phone, "UTF-8") + "&timestamp=" + timestamp
                val conn = URL(server + "report").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
                retry = conn.responseCode >= 500
                conn.disconnect()
            } catch (e: IOException) {
                Log.d("Callfilter", "Report failed: " + e.message)
            }
            jobFinished(params, retry)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
