/*
 * Lets the user choose how often the background database update job runs, and shows a subscription
 * prompt to users not marked as subscribed. The spinner's nine positions map to 1, 2, 3, 4, 6, 8,
 * 12, 24 and 48 hours. setUpdateInterval stores the hours in the "Settings" preferences under
 * "updateTime" and replaces the scheduled job when the value changes. Positions under 24 hours
 * need the stored isSubscribed flag; otherwise the spinner falls back to 24 hours. A shared
 * BillingManager is created and connected in both onCreate and onResume, and the prompt's button
 * starts the purchase flow through it.
 */
package callfilter.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import callfilter.app.services.AutoUpdateService
import callfilter.billing.BillingManager
import callfilter.billing.UpdateDownloader

class DbUpdateSetActivity : AppCompatActivity()
{
    /**
     * The prompt is the pair textView25 and button43; these helpers always hide or show both
     * together.
     */
    fun hideBillingPrompt()
    {
        findViewById<TextView>(R.id.textView25).visibility = View.GONE
        findViewById<Button>(R.id.button43).visibility = View.GONE
    }

    fun showBillingPrompt()
    {
        findViewById<TextView>(R.id.textView25).visibility = View.VISIBLE
        findViewById<Button>(R.id.button43).visibility = View.VISIBLE
    }

    /**
     * A missing or false "isSubscribed" flag counts as not subscribed, so the prompt is shown by
     * default.
     */
    fun refreshBillingVisibility()
    {
        val sPref = getSharedPreferences("Settings", AppCompatActivity.MODE_PRIVATE)

        val isSubscribed = sPref?.getBoolean("isSubscribed", false) == true

        if (isSubscribed)
        {
            hideBillingPrompt()
        }
        else
        {
            showBillingPrompt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_db_update_set)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        delegate.setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val spinner: Spinner = findViewById(R.id.spinner)
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, pos: Int, id: Long)
            {
                val sPref = applicationContext.getSharedPreferences("Settings", AppCompatActivity.MODE_PRIVATE)
                val isSubscribed = sPref?.getBoolean("isSubscribed", false) ?: false

                // Positions 0 to 6 are the intervals under 24 hours. For a non-subscriber, a toast
                // is shown and the selection moves to 7. That calls this listener again with pos
                // 7, which stores 24 hours.
                if (pos < 7)
                {
                    if (isSubscribed)
                    {
                        setUpdateInterval(this@DbUpdateSetActivity, pos)
                    }
                    else
                    {
                        Toast.makeText(applicationContext, getString(R.string.db_toast_only_sponsors_error), Toast.LENGTH_SHORT).show()
                        findViewById<Spinner>(R.id.spinner).setSelection(7)
                    }
                }
                else
                {
                    setUpdateInterval(this@DbUpdateSetActivity, pos)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val sPref = getSharedPreferences("Settings", AppCompatActivity.MODE_PRIVATE)

        val updateTime = sPref?.getInt("updateTime", 24) ?: 24     // def = 24 hours

        // This is the inverse of setUpdateInterval's table: 6 hours gives position 4, 48 gives 8,
        // and 24 or any unlisted value gives 7.
        fun timeToPos(time: Int): Int =
            when (time)
            {
            1 -> 0
            2 -> 1
            3 -> 2
            4 -> 3
            6 -> 4
            8 -> 5
            12 -> 6
            48 -> 8
            else -> 7
            }

        // Once this selection is delivered to the listener, it goes through the same subscription
        // check, so a non-subscriber's stored short interval is reset to 24 hours.
        spinner.setSelection(timeToPos(updateTime))


        val mySwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // Pull-to-refresh only re-reads the subscription flag, and the indicator stops at once
        // because that read is synchronous.
        mySwipeRefreshLayout.setOnRefreshListener {
            refreshBillingVisibility()
            mySwipeRefreshLayout.isRefreshing = false
        }

        findViewById<TextView>(R.id.help).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.db_help_link)))
            startActivity(intent)
        }


        // BillingManager is a shared instance, created on first use and reused afterwards. A
        // connection is started only while connectionState is 0.
        if (BillingManager.instance == null)
        {
            BillingManager.instance = BillingManager(this)
        }

        val billingManager = BillingManager.instance!!

        when
        {
        billingManager.connectionState == 0 ->
            billingManager.connectToBilling(applicationContext)
        }

        refreshBillingVisibility()


        // A long press on textView27 passes the stored "token" and "order" strings to a new
        // UpdateDownloader, with 2 as its third argument, and then shows a toast. Each string is
        // empty when absent.
        findViewById<TextView>(R.id.textView27).setOnLongClickListener {
            val sPref = this@DbUpdateSetActivity.getSharedPreferences("Settings", AppCompatActivity.MODE_PRIVATE)
            val token = sPref?.getString("token", "") ?: ""
            val signature = sPref?.getString("order", "") ?: ""
            val downloader = UpdateDownloader(this@DbUpdateSetActivity)
            downloader.start(token, signature, 2)
            Toast.makeText(it.context, getString(R.string.db_toast_verification_requested), Toast.LENGTH_SHORT).show()
            true
        }


        // The purchase button first retries the billing connection when its state is 0, then needs
        // monthlySkuDetails. If that is still null, only a not-connected toast is shown.
        findViewById<Button>(R.id.button43).setOnClickListener {
            Log.d("Callfilter", "Click!")

            when
            {
            billingManager.connectionState == 0 ->
                billingManager.connectToBilling(applicationContext)
            }

            val skuDetails = billingManager.monthlySkuDetails

            skuDetails?.let {
                val responseCode = billingManager.launchBillingFlow(skuDetails, this)

                // A response code of 0 hides the prompt. Any other code is appended to the error
                // toast, so code 7 shows the message followed by "7", and the prompt stays
                // visible.
                if (responseCode == 0)
                {
                    hideBillingPrompt()
                }
                else
                {
                    // Handle any other error codes.
                    Toast.makeText(applicationContext, getString(R.string.helpus_toast_error_with_code) + responseCode, Toast.LENGTH_SHORT).show()

                    showBillingPrompt()
                }
            } ?: run {
                Toast.makeText(applicationContext, getString(R.string.helpus_toast_gp_not_connected), Toast.LENGTH_SHORT).show()
                Log.d("Callfilter", "Google Play Store is not connected!")
            }
            Log.d("Callfilter", "querySkuDetails result: null")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
        // The toolbar's up arrow closes the screen, and the superclass still receives the item
        // afterwards.
        android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume()
    {
        // Repeating the billing setup here restarts the connection whenever its state is 0 on
        // return. The prompt is also refreshed to match the stored subscription flag.
        super.onResume()

        if (BillingManager.instance == null)
        {
            BillingManager.instance = BillingManager(this)
        }

        val billingManager = BillingManager.instance!!

        when
        {
        billingManager.connectionState == 0 ->
            billingManager.connectToBilling(applicationContext)
        }

        refreshBillingVisibility()
    }

    companion object
    {
        const val NO_ID: Int = 0

        // Maps a spinner position to hours; pos 5 gives 8, and any out-of-range position gives 24.
        // The value is always written, but the job is rescheduled and the toast shown only when
        // the stored value changes.
        fun setUpdateInterval(activity: DbUpdateSetActivity, pos: Int)
        {
            val updateTime: Int =
                when (pos)
                {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 6
                5 -> 8
                6 -> 12
                7 -> 24
                8 -> 48
                else -> 24
                }

            val sPref = activity.getSharedPreferences("Settings", AppCompatActivity.MODE_PRIVATE)
            val ed = sPref?.edit()

            // The old value is read before the edit, so the comparison sees the previous interval
            // rather than the one being written.
            val before = sPref?.getInt("updateTime", 24) ?: 24

            ed?.putInt("updateTime", updateTime)
            ed?.apply()

            if (before != updateTime)
            {
                // 89 is the id of the periodic update job
                val jobScheduler = activity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel(89)

                // Converts hours to milliseconds: 12 hours gives 12 × 60 × 60 × 1000 = 43,200,000
                // ms.
                val interval: Long = updateTime.toLong() * 60L * 60L * 1000L

                val componentName = ComponentName(activity, AutoUpdateService::class.java)
                val jobInfoBuilder = JobInfo.Builder(
                    89, componentName
                )
                // The job runs on any network and persists across reboots. From Android O it also
                // waits until the battery is not low. The network-byte estimate is set only from
                // Android P, the first level with that method.
                jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                jobInfoBuilder.setPeriodic(interval)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    jobInfoBuilder.setEstimatedNetworkBytes(2409600L, 1L)
                jobInfoBuilder.setPersisted(true)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    jobInfoBuilder.setRequiresBatteryNotLow(true)
                jobScheduler.schedule(jobInfoBuilder.build())

                val toast = Toast.makeText(activity.applicationContext, activity.getString(R.string.sBwSavedToast), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }
}
