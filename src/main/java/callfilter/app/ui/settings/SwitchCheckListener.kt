package callfilter.app.ui.settings

import android.widget.CompoundButton

/** Used for the preference switches of the settings screen. */
class SwitchCheckListener(private val kind: Int, private val fragment: SettingsFragment) :
        CompoundButton.OnCheckedChangeListener {

    /**
     * kind 0 saves notifyIfBlocking, 1 ignoreContacts and 2 showContacts. Any other value throws
     * on toggle.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (kind) {
            0 -> SettingsFragment.setNotifyIfBlocking(fragment, isChecked)
            1 -> SettingsFragment.setIgnoreContacts(fragment, isChecked)
            2 -> SettingsFragment.setShowContacts(fragment, isChecked)
            else -> throw NullPointerException()
        }
    }

}
