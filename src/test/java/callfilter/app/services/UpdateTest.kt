/*
 * Robolectric tests that run the app's database update, call screening, update-interval screen and
 * power-connected receiver against a local DataServer. Results are checked through the "Settings"
 * and "Main" shared preferences, the JobScheduler's pending jobs and Robolectric shadows.
 * withServer points the "server" setting at a fresh server before its block runs and stops the
 * server afterwards. waitFor polls for work that finishes on other threads.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PersistableBundle
import android.telecom.Call
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import callfilter.app.DbUpdateSetActivity
import callfilter.app.R
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowToast
import server.DataServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    private val jobs = app.getSystemService(JobScheduler::class.java)
    /**
     * Relative path, resolved against the test JVM's working directory; it must reach the folder
     * whose file names the unpacked database is compared with.
     */
    private val data = File("../stubs/server/data")
    /**
     * One hour in milliseconds; intervals are compared as multiples, e.g. 48 * hour = 172,800,000.
     */
    private val hour = 3600000L

    private fun withServer(dir: File, block: (DataServer) -> Unit) {
        // Port 0 lets the server take any free port, so the URL below reads it back from port().
        // commit() writes synchronously, so the block already sees the new address.
        val server = DataServer(0, dir)
        server.start()
        settings.edit().putString("server", "http://127.0.0.1:${server.port()}/").commit()
        try {
            block(server)
        } finally {
            server.stop()
        }
    }

    private fun waitFor(check: () -> Boolean) {
        // Allows ten seconds of wall-clock time and busy-yields meanwhile. The final assertTrue
        // calls check once more, so a timeout fails the test instead of passing silently.
        val end = System.currentTimeMillis() + 10000
        while (!check() && System.currentTimeMillis() < end) Thread.yield()
        assertTrue(check())
    }

    /** The update job unpacks the server's archive, a screening run then blocks a number from it and its recheck job reports it; an archive without counter.dat asks for the full download (job 0). */
    @Test
    fun updateJobLoadsTheArchiveFromTheServer() {
        val main = app.getSharedPreferences("Main", Context.MODE_PRIVATE)
        val service = Robolectric.buildService(AutoUpdateService::class.java).create().get()
        // A folder holding only db791.zdata, so the served archive is partial.
        val partial = Files.createTempDirectory("data").toFile()
        File(data, "db791.zdata").copyTo(File(partial, "db791.zdata"))
        withServer(partial) {
            // Called with null parameters; the service must finish the job on its own, which the
            // shadow records in isJobFinished.
            service.onStartJob(null)
            waitFor { shadowOf(service).isJobFinished }
            assertTrue(main.contains("dbUpdateDate"))
        }
        partial.deleteRecursively()
        assertEquals(0, main.getInt("dbSize", -1))
        assertNotNull(jobs.getPendingJob(AutoUpdateService.UPDATE_ID))

        // Cleared so the wait below can't pass on the first run's dbUpdateDate.
        main.edit().clear().commit()
        withServer(data) { server ->
            service.onStartJob(null)
            waitFor { main.getInt("dbSize", 0) == 3 && main.contains("dbUpdateDate") }
            // Only file names are compared: zzdata must hold exactly the data folder's names, no
            // more and no fewer.
            assertEquals(data.list()!!.toSet(), File(app.filesDir, "zzdata").list()!!.toSet())

            val screening = Robolectric.buildService(ScreeningService::class.java).create().get()
            screening.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:+79161234567"))
                    .setCallDirection(Call.Details.DIRECTION_INCOMING).build())
            // The last response the service gave; disallowCall true means the call was blocked.
            assertTrue(shadowOf(screening).lastRespondToCallInput.get().callResponse.disallowCall)

            // The recheck job that the block scheduled reports the number to the server.
            val extras = jobs.getPendingJob(1766)!!.extras
            // JobParameters has no public constructor. The test takes the declared one with the
            // most parameters and fills each parameter by its type: the job's extras, 1766 for
            // every int, false for every boolean and null otherwise.
            val ctor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
            val params = ctor.newInstance(*ctor.parameterTypes.map {
                when (it) {
                    PersistableBundle::class.java -> extras
                    Int::class.javaPrimitiveType -> 1766
                    Boolean::class.javaPrimitiveType -> false
                    else -> null
                }
            }.toTypedArray()) as JobParameters
            Robolectric.buildService(BlockNotifierService::class.java).create().get().onStartJob(params)
            // The expected report has the number without its "+" and the job's int timestamp, e.g.
            // "79161234567,1700000000".
            waitFor { server.reports.contains("79161234567," + extras.getInt("timestamp")) }
        }
    }

    /** Short intervals need a subscription, 48 h reschedules job 89, the long press asks the (refusing) server, the buy button needs billing. */
    @Test
    fun dbUpdateScreenIntervalsAndSubscription() {
        val activity = Robolectric.buildActivity(DbUpdateSetActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinner)
        spinner.setSelection(4)
        // Runs the queued main-looper tasks, so the spinner's selection listener has acted before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, spinner.selectedItemPosition)
        assertEquals(activity.getString(R.string.db_toast_only_sponsors_error), ShadowToast.getTextOfLatestToast())
        spinner.setSelection(8)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(48 * hour, jobs.getPendingJob(89)!!.intervalMillis)

        withServer(data) {
            settings.edit().putBoolean("isSubscribed", true).commit()
            activity.findViewById<TextView>(R.id.textView27).performLongClick()
            // The default true means only an explicit false ends the wait; the server's /verify
            // answers "0".
            waitFor { !settings.getBoolean("isSubscribed", true) }
        }
        activity.findViewById<Button>(R.id.button43).performClick()
        assertEquals(activity.getString(R.string.helpus_toast_gp_not_connected), ShadowToast.getTextOfLatestToast())
        // Still explicitly false after the purchase attempt.
        assertFalse(settings.getBoolean("isSubscribed", true))
    }

    /** A power-connected broadcast schedules job 89 from "updateTime"; a second one keeps it. */
    @Test
    fun powerConnectedSchedulesTheUpdateOnce() {
        settings.edit().putInt("updateTime", 12).commit()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        // updateTime 12 gives 12 * 3,600,000 = 43,200,000 ms.
        assertEquals(12 * hour, jobs.getPendingJob(89)!!.intervalMillis)
        settings.edit().putInt("updateTime", 48).commit()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        // Still 12 hours: the second broadcast left the existing job 89 in place despite
        // updateTime now being 48.
        assertEquals(12 * hour, jobs.getPendingJob(89)!!.intervalMillis)
    }
}
