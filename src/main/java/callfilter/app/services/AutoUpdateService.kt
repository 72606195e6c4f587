/*
 * Runs a scheduled job that refreshes the local call database. If DbUpdateState shows no update in
 * progress, it may recheck the subscription, then downloads an archive from the server into the
 * cache. It unpacks the archive into the zzdata folder and reads the record count from
 * counter.dat, falling back to DatabaseDownloader when the count is zero. The count and the update
 * time are saved in the Main preferences. jobFinished is called from the download callbacks, so
 * the job stays active after onStartJob returns.
 */
package callfilter.app.services

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import callfilter.app.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import filter.core.db.DatabaseDownloader
import callfilter.billing.DbUpdateState
import filter.core.update.FileFetcher
import callfilter.billing.UpdateDownloader
import callfilter.app.utils.serverAddress
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AutoUpdateService : JobService(){
    companion object {
        const val UPDATE_ID = 0
    }
    override fun onStartJob(params: JobParameters?): Boolean {

        Log.d("Callfilter", "AutoUpdate started!")

        // Only one update runs at a time; the flag is cleared on both the error path and the
        // success path.
        if(!DbUpdateState.isUpdating) {
            DbUpdateState.isUpdating = true

            val context = applicationContext
            // The temporary archive gets a random name, such as tempData4521.
            val name = "tempData${(0..10000).random()}"
            val destPath = "${context?.cacheDir}/"

            val subscription = UpdateDownloader(applicationContext)
            // For subscribers, the subscription is checked with the stored token and order before
            // the download starts.
            if (subscription.context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("isSubscribed", false)) {
                val pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val token = pref.getString("token", "") ?: ""
                val order = pref.getString("order", "") ?: ""
                subscription.checkSubscription(token, order, 1)
            }

            val update = serverAddress(context) + "zzdata778.zip"
            GlobalScope.launch {
                val fetchTitle = getString(R.string.sAutoUpdateLoading)
                val ofTitle = getString(R.string.sAutoUpdateOf)
                val kbTitle = getString(R.string.sAutoUpdateKbytes)

                val releaseVersion = 990

                val language = Locale.getDefault().language + "-" + Locale.getDefault().country
                val activeVersion =
                        context.getSharedPreferences("Security", Context.MODE_PRIVATE)
                                ?.getString("key", "") ?: ""
                // Joins the stored Security key and the locale with "--". For example, language en
                // and country US give en-US. The result goes into the string below, together with
                // release 990 and the device brand, model and API level.
                val verAdd = StringBuilder().append(activeVersion).append("--").append(language).toString()

                val download = g.b.k.d_2(update, destPath, name).apply {
                    d =
                            "CallFilter $releaseVersion $verAdd (${Build.BRAND} ${Build.MODEL}, API ${Build.VERSION.SDK_INT})"
                }
                val task = g.b.k.a(download).apply {
                    l = { }
                    m = { }
                    j = { progress ->
                        Log.d("Callfilter", "$fetchTitle $progress $kbTitle $ofTitle")
                    }
                }
                task.d(object : g.b.b {
                    override fun a(error: g.b.a?) {
                        // On error the flag is cleared, and the job ends without asking to be
                        // rescheduled.
                        DbUpdateState.isUpdating = false
                        jobFinished(params, false)
                    }

                    override fun b() {
                        GlobalScope.launch {
                            val fetcher = FileFetcher()
                            val dataDir = File(context?.filesDir, "zzdata")
                            // The data folder is created before unpacking in case it does not
                            // exist yet.
                            if(!dataDir.exists()) {
                                dataDir.mkdirs()
                            }
                            // unpack the downloaded archive into the data folder
                            fetcher.download(destPath, name,"${context?.filesDir}/zzdata/")

                            // The cached archive is removed once it has been unpacked.
                            val archive = File("$destPath$name")
                            if(archive.exists()){
                                archive.delete()
                            }

                            var cnt = 0

                            try {
                                // Any failure to read or parse counter.dat leaves cnt at 0.
                                cnt = File("${context?.filesDir}/zzdata/counter.dat").readText().toInt()
                            } catch (e: Exception){
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }

                            // A count of 0 is treated as no usable data, so DatabaseDownloader is
                            // asked for the database instead.
                            if(cnt == 0){
                                val downloader = DatabaseDownloader(context)
                                downloader.download("")
                            }

                            DbUpdateState.isUpdating = false
                            // The saved dbSize is the counter value, which is still 0 if the
                            // fallback ran. dbUpdateDate is formatted with the localized
                            // dateTimeFormat pattern.
                            with(applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)?.edit()) {
                                this?.putInt("dbSize", cnt)
                                val dateFormat = getString(R.string.dateTimeFormat)
                                val dateStr: String = SimpleDateFormat(dateFormat, Locale.getDefault()).format(Date())
                                this?.putString("dbUpdateDate", dateStr)
                                this?.apply()
                            }
                            Log.d("Callfilter", "DB update complete!")
                            jobFinished(params, false)
                        }
                    }

                })
            }
        } else {
            // Another update is in progress, so this job ends at once and asks the scheduler to
            // retry it later.
            jobFinished(params, true)
        }
        // Returning true tells the scheduler that work continues on the coroutine; the callbacks
        // above call jobFinished when they are done.
        return true
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false means a job that the system stops is not rescheduled.
        return false
    }
}
