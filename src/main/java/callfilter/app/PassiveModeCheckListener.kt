/*
 * Forwards a switch toggle to a PassiveModeActivity save method: kind 0 writes passiveMode, kind 1
 * writes hybridMode, and any other kind throws.
 */
package callfilter.app

import android.widget.CompoundButton

/** Used for preference switch in passive mode. */
class PassiveModeCheckListener (private val kind: Int, private val activity: PassiveModeActivity) :
        CompoundButton.OnCheckedChangeListener  {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (kind) {
            0 -> PassiveModeActivity.savePassiveMode(activity = activity, checked = isChecked)
            1 -> PassiveModeActivity.saveHybridMode(activity = activity, checked = isChecked)
            else -> throw NullPointerException()
        }
    }

}
