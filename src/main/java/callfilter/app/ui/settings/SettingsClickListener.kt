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


    // Action code chosen by the fragment. Codes 0 to 10 are handled, and any other code throws on
    // click.
    private val fType: Int
    // Cast to SettingsFragment for every code, so passing anything else fails with
    // ClassCastException on click.
    private val any: Any

    constructor(type: Int, c: Any) {
        fType = type
        any = c
    }

    override fun onClick(v: View?) {
        var intent: Intent


        when (fType) {
            0 -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse((any as SettingsFragment).getString(R.string.sSettingsSupportUrl)))
                (any as SettingsFragment).startActivity(intent)
            }
            1 -> {
                val intentFor =
                    Intent((any as SettingsFragment).context, HelpUsActivity::class.java)
                (any as SettingsFragment).startActivity(intentFor)
            }
            2 -> {
                val intent1 =
                    Intent((any as SettingsFragment).context, BackupActivity::class.java)
                (any as SettingsFragment).startActivity(intent1)
            }
            3 -> {
                (any as SettingsFragment).startActivity(
                    Intent(
                        (any as SettingsFragment).context,
                        DbUpdateSetActivity::class.java
                    )
                )
            }
            4 -> {
                (any as SettingsFragment).startActivity(
                    Intent(
                        (any as SettingsFragment).context,
                        PassiveModeActivity::class.java
                    )
                )
            }

            5 -> {
                try {
                    // If no installed app can open the link, startActivity throws and a toast is
                    // shown instead.
                    intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://t.me/example_channel"))
                    (any as SettingsFragment).startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText((any as SettingsFragment).requireContext(), (any as SettingsFragment).getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()
                }
            }
            6 -> {
                SettingsFragment.openBlackList(any as SettingsFragment, 1)

            }
            7 -> {
                SettingsFragment.openBlackList(any as SettingsFragment, 2)
            }
            8 -> {

                // Reschedule the periodic update job
                (any as SettingsFragment).buttonCache.isEnabled = false
                // Mode 0 is MODE_PRIVATE, the same "Settings" file the fragment uses.
                val sharedSettings = (any as SettingsFragment).context?.getSharedPreferences("Settings", 0)
                // "updateTime" is in hours and defaults to 24.
                val cacheTime = sharedSettings?.getInt("updateTime", 24) ?: 24
                // Converted to milliseconds for setPeriodic. For example, 24 gives 24 × 3,600,000
                // = 86,400,000 ms.
                val hours = cacheTime * 60 * 60 * 1000L
                var mSchedule = (any as SettingsFragment).requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // The existing job with id 89 is cancelled first, so the new period takes effect
                // and only one periodic update job remains.
                mSchedule.cancel(89)
                mSchedule = (any as SettingsFragment).requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val uD = JobInfo.Builder(89, ComponentName((any as SettingsFragment).requireContext(), AutoUpdateService::class.java))
                uD.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                uD.setPeriodic(hours)
                // setEstimatedNetworkBytes exists only from API 28.
                if (Build.VERSION.SDK_INT >= 28) {
                    uD.setEstimatedNetworkBytes(2409600L, 1)
                }
                // A persisted job survives a reboot. This requires the app to hold
                // RECEIVE_BOOT_COMPLETED.
                uD.setPersisted(true)
                // setRequiresBatteryNotLow exists only from API 26.
                if (Build.VERSION.SDK_INT >= 26) {
                    uD.setRequiresBatteryNotLow(true)
                }
                mSchedule.schedule(uD.build())
                Toast.makeText((any as SettingsFragment).requireContext(), ((any as SettingsFragment).getString(R.string.sSettingsCacheCleared)), Toast.LENGTH_SHORT).show()
            }
            9 -> {
                // This toggles security. Clearing the deadline to 0 re-enables it at once, while
                // disabling it goes through DisableSecurityActivity.
                if ((any as SettingsFragment).isSecurityDisabled()) {
                    val sharedSettings = (any as SettingsFragment).context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val editorSettings = sharedSettings?.edit()
                    editorSettings?.putLong("disable", 0)?.apply()
                    (any as SettingsFragment).button26.text = (any as SettingsFragment).getString(R.string.sSettingsDisableSec)
                    Toast.makeText((any as SettingsFragment).context, ((any as SettingsFragment).getString(R.string.sSettingsSecEnabledToast)), Toast.LENGTH_SHORT).show()
                } else {

                    (any as SettingsFragment).startActivity(
                        Intent((any as SettingsFragment).context, DisableSecurityActivity::class.java)
                    )
                }
            }
            10 -> {
                intent = Intent((any as SettingsFragment).context, UnsafeSettings::class.java)
                (any as SettingsFragment).startActivity(intent)
            }
            else -> throw NullPointerException()
        }

    }

}
