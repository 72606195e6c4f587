/*
 * Turns a click on a settings screen button into an action chosen by the integer code given at
 * construction. SettingsFragment builds one listener per button with codes 0 to 10. onClick
 * switches on that code to open a link, start another activity, open BlackList with a list type,
 * reschedule the periodic AutoUpdateService job, or toggle the security timestamp kept in the
 * "Settings" preferences. Cases 8 and 9 use the fragment's synthetic views, so they work only
 * while the fragment's view exists.
 */
package callfilter.app.ui.settings

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast

import callfilter.app.BackupActivity
import callfilter.app.DbUpdateSetActivity
import callfilter.app.DisableSecurityActivity
import callfilter.app.HelpUsActivity
import callfilter.app.PassiveModeActivity
import callfilter.app.R
import callfilter.app.UnsafeSettings
import callfilter.app.services.AutoUpdateService

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsClickListener : View.OnClickListener {


    // Code that selects the branch in onClick; values outside 0 to 10 reach the else branch.
    private val fType: Int
    // Host fragment, used for its context, its strings, its views and for starting activities.
    private val fragment: SettingsFragment

    constructor(type: Int, fragment: SettingsFragment) {
        fType = type
        this.fragment = fragment
    }

    override fun onClick(v: View?) {
        var intent: Intent


        when (fType) {
            0 -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.sSettingsSupportUrl)))
                fragment.startActivity(intent)
            }
            1 -> {
                val intentFor =
                    Intent(fragment.context, HelpUsActivity::class.java)
                fragment.startActivity(intentFor)
            }
            2 -> {
                val intent1 =
                    Intent(fragment.context, BackupActivity::class.java)
                fragment.startActivity(intent1)
            }
            3 -> {
                fragment.startActivity(
                    Intent(
                        fragment.context,
                        DbUpdateSetActivity::class.java
                    )
                )
            }
            4 -> {
                fragment.startActivity(
                    Intent(
                        fragment.context,
                        PassiveModeActivity::class.java
                    )
                )
            }

            5 -> {
                try {
                    // If no installed app can open this link, startActivity throws, and the catch
                    // shows a toast so the click does not crash.
                    intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://t.me/example_channel"))
                    fragment.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()
                }
            }
            6 -> {
                // BlackList receives 1 in its "type" extra here, and case 7 passes 2.
                SettingsFragment.openBlackList(fragment, 1)

            }
            7 -> {
                SettingsFragment.openBlackList(fragment, 2)
            }
            8 -> {

                // Reschedule the periodic update job
                fragment.buttonCache.isEnabled = false
                // Reads the update period in hours, with 24 when the key is missing or the
                // fragment has no context; for example, 24 gives 24 * 60 * 60 * 1000 = 86,400,000
                // ms for setPeriodic.
                val sharedSettings = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val cacheTime = sharedSettings?.getInt("updateTime", 24) ?: 24
                val hours = cacheTime * 60 * 60 * 1000L
                val scheduler = fragment.requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Cancels any job already held under id 89, the id the new job is built with, so
                // the rebuilt job with the current period replaces it.
                scheduler.cancel(89)
                val jobBuilder = JobInfo.Builder(89, ComponentName(fragment.requireContext(), AutoUpdateService::class.java))
                jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                jobBuilder.setPeriodic(hours)
                // setEstimatedNetworkBytes exists only from API 28, so older devices skip the
                // estimate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    jobBuilder.setEstimatedNetworkBytes(2409600L, 1)
                }
                jobBuilder.setPersisted(true)
                // setRequiresBatteryNotLow exists only from API 26; from then on the update waits
                // until the battery is not low.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    jobBuilder.setRequiresBatteryNotLow(true)
                }
                scheduler.schedule(jobBuilder.build())
                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.sSettingsCacheCleared), Toast.LENGTH_SHORT).show()
            }
            9 -> {
                // Security counts as disabled while the stored "disable" time lies in the future.
                // Writing 0 moves it into the past, so isSecurityDisabled returns false and the
                // button shows the disable text again.
                if (fragment.isSecurityDisabled()) {
                    val sharedSettings = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val editorSettings = sharedSettings?.edit()
                    editorSettings?.putLong("disable", 0)?.apply()
                    fragment.button26.text = fragment.getString(R.string.sSettingsDisableSec)
                    Toast.makeText(fragment.context, fragment.getString(R.string.sSettingsSecEnabledToast), Toast.LENGTH_SHORT).show()
                } else {

                    // When security is on, turning it off is left to DisableSecurityActivity.
                    fragment.startActivity(
                        Intent(fragment.context, DisableSecurityActivity::class.java)
                    )
                }
            }
            10 -> {
                intent = Intent(fragment.context, UnsafeSettings::class.java)
                fragment.startActivity(intent)
            }
            else -> throw NullPointerException()
        }

    }

}
