package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import callfilter.app.utils.postToServer
import java.io.IOException

/**
 * Reports a blocked call (extras "phone" and "timestamp") to `<server>report` so the number can
 * be rechecked. The job is retried when the server can't be reached or answers 5xx.
 */
class BlockNotifierService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val phone = params.extras.getString("phone") ?: ""
        val timestamp = params.extras.getInt("timestamp", 0)
        Thread {
            var retry = true
            try {
                val conn = postToServer(this, "report", mapOf("phone" to phone, "timestamp" to timestamp.toString()))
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
