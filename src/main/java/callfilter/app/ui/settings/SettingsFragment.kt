/*
 * Shows the settings screen and wires each of its controls to an action. onViewCreated first sets
 * the three switches from the "Settings" preferences. It then attaches SettingsClickListener
 * objects with codes 0 to 10 to the buttons and SwitchCheckListener objects to the switches.
 * Because isChecked is set before any listener is attached, the restored values do not fire those
 * listeners. The companion functions write single preference flags, asking for the contacts
 * permission first where a flag needs it, or open BlackList with a list type, and
 * isSecurityDisabled compares a stored timestamp with the current time.
 */
package callfilter.app.ui.settings

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import callfilter.app.BlackList
import callfilter.app.R

import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : Fragment() {

    companion object {


        const val DEFAULT_CODE = 0

        /**
         * Stores the showContacts flag. Turning it on needs READ_CONTACTS: without that grant the
         * function only requests the permission with request code 62 and writes nothing, so the
         * stored flag keeps its previous value. Turning the flag off is written at once, with no
         * permission check.
         */
        fun setShowContacts(fragment: SettingsFragment, checked: Boolean) {
            if (checked) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(
                            fragment.requireActivity(),
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            62
                        )
                    } else {
                        ActivityCompat.requestPermissions(
                            fragment.requireActivity(),
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            62
                        )
                    }
                } else {
                    val sharedSettings = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val editorSettings = sharedSettings?.edit()
                    editorSettings?.putBoolean("showContacts", checked)?.apply()
                }
            } else {
                val sharedSettings = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val editorSettings = sharedSettings?.edit()
                editorSettings?.putBoolean("showContacts", checked)?.apply()
            }
        }

        /**
         * Follows the same steps as setShowContacts for the ignoreContacts flag, but requests the
         * permission with code 61, so its result can be told apart from the showContacts request.
         */
        fun setIgnoreContacts(fragment: SettingsFragment, checked: Boolean) {

            if (checked) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(
                            fragment.requireActivity(),
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            61
                        )
                    } else {
                        ActivityCompat.requestPermissions(
                            fragment.requireActivity(),
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            61
                        )
                    }
                } else {
                    val sharedSettings = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val editorSettings = sharedSettings?.edit()
                    editorSettings?.putBoolean("ignoreContacts", checked)?.apply()
                }
            } else {
                val sharedSettings = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val editorSettings = sharedSettings?.edit()
                editorSettings?.putBoolean("ignoreContacts", checked)?.apply()
            }

        }

        /**
         * Passes the list type in the "type" extra of the BlackList intent; SettingsClickListener
         * calls this with 1 and 2.
         */
        fun openBlackList(fragment: SettingsFragment, type: Int) {
            val intent = Intent(fragment.context, BlackList::class.java)
            val bundle = Bundle()
            bundle.putInt("type", type)
            intent.putExtras(bundle)
            fragment.startActivity(intent)
        }

        /**
         * Writes notifyIfBlocking directly, with no permission check. If the fragment is detached
         * it has no context, and the ?. chain then skips the write.
         */
        fun setNotifyIfBlocking(fragment: SettingsFragment, checked: Boolean) {
            val sharedSettings =
                fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val editorSettings = sharedSettings?.edit()
            editorSettings?.putBoolean("notifyIfBlocking", checked)?.apply()
        }

    }

    // Reads "disable" as an epoch time in milliseconds and returns true only while that time is
    // still ahead of System.currentTimeMillis(). For example, a value one hour ahead returns true
    // for the next hour, while 0 or a missing key returns false.
    fun isSecurityDisabled(): Boolean {

        val sharedSettings =
            context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        return ((sharedSettings?.getLong("disable", 0) ?: 0L) > System.currentTimeMillis())

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val settingsViewModel =
            ViewModelProvider(this)[SettingsViewModel::class.java]
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_settings, container, false)


        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    @Suppress("DEPRECATION")
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read through the application context. Missing keys fall back to the defaults given here,
        // and only a true value changes a switch, so notify-on-block is turned on unless it was
        // stored as false.
        val sharedSettings =
            activity?.applicationContext?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        if (sharedSettings?.getBoolean("notifyIfBlocking", true) == true) {
            switchNotifyIfBlock.isChecked = true
        }
        if (sharedSettings?.getBoolean("ignoreContacts", false) == true) {
            switchIgnoreContacts.isChecked = true
        }
        if (sharedSettings?.getBoolean("showContacts", false) == true) {
            switchShowContacts.isChecked = true
        }
        blackListButton.setOnClickListener(
            SettingsClickListener(
                6,
                this
            )
        )
        whiteListButton.setOnClickListener(
            SettingsClickListener(
                7,
                this
            )
        )
        // While security is disabled, the button offers to turn it back on, which case 9 of
        // SettingsClickListener handles.
        if (isSecurityDisabled()) {
            button26.text =
                getString(R.string.sSettingsTurnOnSec)
        }
        textView14.text =
            "0.99.0"
        // Code 8 reschedules the update job with the stored period.
        buttonCache?.setOnClickListener(
            SettingsClickListener(
                8,
                this
            )
        )

        // Long press on the version copies the app id to the clipboard
        textView14.setOnLongClickListener {
            // Copies the "key" entry of the "Security" preferences as plain text with the label
            // ID.
            val clipboard =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText(
                "ID",
                textView14.context.getSharedPreferences(
                    "Security",
                    Context.MODE_PRIVATE
                )?.getString("key", "") ?: ""
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                it.context,
                getString(R.string.settings_toast_app_id_copied),
                Toast.LENGTH_SHORT
            ).show()
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }

        // Code 9 either re-enables security at once or opens DisableSecurityActivity.
        button26.setOnClickListener(
            SettingsClickListener(
                9,
                this
            )
        )
        button32.setOnClickListener(
            SettingsClickListener(
                10,
                this
            )
        )


        switchNotifyIfBlock.setOnCheckedChangeListener(
            SwitchCheckListener(0, this)
        )
        switchIgnoreContacts.setOnCheckedChangeListener(
            SwitchCheckListener(1, this)
        )
        switchShowContacts.setOnCheckedChangeListener(
            SwitchCheckListener(2, this)
        )
        // Codes 0 and 5 open external links, while 1 to 4 start HelpUsActivity, BackupActivity,
        // DbUpdateSetActivity and PassiveModeActivity in that order.
        to4pda.setOnClickListener(
            SettingsClickListener(
                0,
                this
            )
        )
        button33.setOnClickListener(
            SettingsClickListener(
                1,
                this
            )
        )
        button38.setOnClickListener(
            SettingsClickListener(
                2,
                this
            )
        )
        button39.setOnClickListener(
            SettingsClickListener(
                3,
                this
            )
        )
        button40.setOnClickListener(
            SettingsClickListener(
                4,
                this
            )
        )
        imageButton3.setOnClickListener(
            SettingsClickListener(
                5,
                this
            )
        )
    }

}
