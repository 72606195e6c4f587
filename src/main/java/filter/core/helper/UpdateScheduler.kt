/*
 * Schedules the persisted periodic job with id 89 that runs AutoUpdateService, and checks whether
 * it is pending.
 */
package filter.core.helper

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import callfilter.app.services.AutoUpdateService

/**
 * Periodic database update job (id 89), with the constraints DbUpdateSetActivity uses.
 */
class UpdateScheduler {

    fun isScheduled(context: Context): Boolean {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Any pending job with id 89 counts as scheduled, whatever its settings.
        return scheduler.getPendingJob(89) != null
    }

    fun schedule(context: Context, periodMs: Long) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Scheduling again with id 89 replaces the existing job instead of adding a second one.
        val builder = JobInfo.Builder(89, ComponentName(context, AutoUpdateService::class.java))
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        builder.setPeriodic(periodMs)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Tells the system to expect 2,409,600 bytes downloaded and 1 byte uploaded per run.
            builder.setEstimatedNetworkBytes(2409600L, 1L)
        }
        // A persisted job survives reboots, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true)
        }
        scheduler.schedule(builder.build())
    }
}
