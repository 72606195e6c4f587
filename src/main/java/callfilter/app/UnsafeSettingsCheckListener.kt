/*
 * Routes a switch toggle in UnsafeSettings to a companion method by kind: 0 compactMode, 1
 * hideContacts, 2 useMasks, 3 notAsk, 4 blockHiddenSet, and 5 handleExpectContacts; any other kind
 * throws.
 */
package callfilter.app

import android.widget.CompoundButton

class UnsafeSettingsCheckListener (private val kind: Int, private val settings: UnsafeSettings) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (kind) {
            0 -> UnsafeSettings.saveCompactMode(settings = settings, checked = isChecked)
            1 -> UnsafeSettings.saveHideContacts(settings = settings, checked = isChecked)
            2 -> UnsafeSettings.saveUseMasks(settings = settings, checked = isChecked)
            3 -> UnsafeSettings.saveNotAsk(settings = settings, checked = isChecked)
            4 -> UnsafeSettings.saveBlockHiddenSet(settings = settings, checked = isChecked)
            // Unlike the other kinds, this one may store nothing now and wait for a permission
            // result.
            5 -> UnsafeSettings.handleExpectContacts(
                settings = settings,
                checked = isChecked
            )
            else -> throw NullPointerException()
        }
    }
}
