package filter.core.db

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import callfilter.app.services.AutoUpdateService

/**
 * Asks for a full database download now: a one-off AutoUpdateService run on any network.
 */
class DatabaseDownloader(private val context: Context) {

    fun download(source: String) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val builder = JobInfo.Builder(AutoUpdateService.UPDATE_ID, ComponentName(context, AutoUpdateService::class.java))
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        scheduler.schedule(builder.build())
    }
}
