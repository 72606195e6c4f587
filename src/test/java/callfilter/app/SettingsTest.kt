/*
 * Robolectric tests of MainActivity's settings controls and the settings screens they open.
 * Controls are clicked and the results are read back from the "Settings" and "Security"
 * preferences, the job scheduler, the clipboard and toasts. Switches that need contacts are driven
 * through a full permission round trip: the app's request is itself a started activity, and its
 * result is fed back with the platform's permission extras. After each grant the permission is
 * denied again, so a later switch begins from the denied state.
 */
package callfilter.app

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings screen of MainActivity and the settings screens it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE; "Settings" is the default file.
     */
    private fun prefs(name: String = "Settings") = app.getSharedPreferences(name, 0)
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Clicks the control and returns the intent it started, taking it off the queue.
     */
    private fun open(a: Activity, id: Int): Intent {
        click(a, id)
        return shadowOf(app).nextStartedActivity
    }
    /**
     * Builds T from the exact intent the settings button sent, so its extras reach the screen.
     */
    private inline fun <reified T : Activity> screen(id: Int): T =
        Robolectric.buildActivity(T::class.java, open(main(), id)).setup().get()

    /** Answers the pending READ_CONTACTS request of [a] with [result], as the permission dialog does. */
    private fun answer(a: Activity, code: Int, result: Int) {
        // The request has to carry the expected code and ask for READ_CONTACTS alone.
        shadowOf(a).lastRequestedPermission.run {
            assertEquals(code, requestCode)
            assertEquals(listOf(READ_CONTACTS), requestedPermissions.toList())
        }
        // The permission dialog is the next started activity, and answering it with these extras
        // delivers the result to the activity's permission callback.
        shadowOf(a).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(READ_CONTACTS))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /** Switch [id] asks for READ_CONTACTS with [code]; denied turns it back off, granted stores [key]. */
    private fun contactsSwitch(a: Activity, id: Int, code: Int, key: String) {
        val sw = a.findViewById<CompoundButton>(id)
        sw.performClick()
        // Nothing is stored while the request is still open.
        assertFalse(prefs().contains(key))
        answer(a, code, PERMISSION_DENIED)
        // Stored false or never stored both fail getBoolean(key, true), so in both cases the key
        // must not read as on.
        assertFalse(sw.isChecked || prefs().getBoolean(key, true))
        sw.performClick()
        // Granted in the package manager as well, so that a later permission check by the app
        // agrees with the dialog result.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        answer(a, code, PERMISSION_GRANTED)
        assertTrue(sw.isChecked && prefs().getBoolean(key, false))
        // Denied again so that the next call starts from the same state.
        shadowOf(app).denyPermissions(READ_CONTACTS)
    }

    @Test
    fun switchesStoreTheirKeysContactsOnesOnlyWithThePermission() {
        val a = main()
        click(a, R.id.switchNotifyIfBlock)
        // One click stores false, so this switch starts in the on position.
        assertFalse(prefs().getBoolean("notifyIfBlocking", true))
        // Request code 61 for ignoring contacts and 62 for showing them; the unsafe screen's
        // contacts switch at the end also uses 62.
        contactsSwitch(a, R.id.switchIgnoreContacts, 61, "ignoreContacts")
        contactsSwitch(a, R.id.switchShowContacts, 62, "showContacts")
    }

    @Test
    fun buttonsOpenTheirScreensAndLinks() {
        val a = main()
        // The type extra is 1 for the black list and 2 for the white list, and both open
        // BlackList. Every other screen expects 0, which is also what getIntExtra returns when the
        // extra is missing.
        for ((id, screen, type) in listOf(Triple(R.id.button33, HelpUsActivity::class.java, 0),
                Triple(R.id.button38, BackupActivity::class.java, 0),
                Triple(R.id.button39, DbUpdateSetActivity::class.java, 0),
                Triple(R.id.button40, PassiveModeActivity::class.java, 0),
                Triple(R.id.button32, UnsafeSettings::class.java, 0),
                Triple(R.id.button26, DisableSecurityActivity::class.java, 0),
                Triple(R.id.blackListButton, BlackList::class.java, 1),
                Triple(R.id.whiteListButton, BlackList::class.java, 2))) {
            val intent = open(a, id)
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(type, intent.getIntExtra("type", 0))
        }
        // The support button opens the URL as the intent's data.
        assertEquals(a.getString(R.string.sSettingsSupportUrl), open(a, R.id.to4pda).dataString)
        // From here on, starting an activity that nothing can handle throws, so the Telegram
        // button falls back to its not-found toast.
        shadowOf(app).checkActivities(true)
        click(a, R.id.imageButton3)
        assertEquals(a.getString(R.string.sSettingsTelegramNotFoundToast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cacheReschedulesSecurityTurnsBackOnVersionCopiesId() {
        // Update every 12 hours, and security turned off until one hour from now.
        prefs().edit().putInt("updateTime", 12).putLong("disable", System.currentTimeMillis() + 3_600_000).apply()
        prefs("Security").edit().putString("key", "app-42").apply()
        val a = main()
        click(a, R.id.buttonCache)
        // Job 89 is rescheduled to updateTime hours in milliseconds: 12 × 3 600 000 = 43 200 000.
        assertEquals(12 * 3_600_000L, app.getSystemService(JobScheduler::class.java).getPendingJob(89).intervalMillis)
        val security = a.findViewById<Button>(R.id.button26)
        // While the disable deadline lies in the future, the button offers to turn security back
        // on.
        assertEquals(a.getString(R.string.sSettingsTurnOnSec), security.text.toString())
        security.performClick()
        // Pressing it stores 0, which ends the pause at once and restores the original label.
        assertEquals(0L, prefs().getLong("disable", -1))
        assertEquals(a.getString(R.string.sSettingsDisableSec), security.text.toString())
        // A long press copies the stored Security key to the clipboard.
        a.findViewById<View>(R.id.textView14).performLongClick()
        assertEquals("app-42", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun disableSecurityStoresDeadlineAndRefusesEmptyField() {
        val d = screen<DisableSecurityActivity>(R.id.button26)
        click(d, R.id.buttonDisableSecurity)
        // An empty hours field gives a toast and writes no deadline.
        assertEquals(d.getString(R.string.disable_toast_no_hours), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().contains("disable"))
        d.findViewById<EditText>(R.id.editDisableHours).setText("5")
        val now = System.currentTimeMillis()
        click(d, R.id.buttonDisableSecurity)
        // 5 hours gives now + 18 000 000 ms; a minute of slack allows for now being read before
        // the click.
        assertTrue(Math.abs(prefs().getLong("disable", 0) - now - 5 * 3_600_000L) < 60_000)
        assertTrue(d.isFinishing)
    }

    @Test
    fun passiveModeAndUnsafeSwitchesStoreTheirKeys() {
        val p = screen<PassiveModeActivity>(R.id.button40)
        click(p, R.id.switchPassiveMode)
        click(p, R.id.switchHybridMode)
        // Each switch starts off, so a single click stores true.
        assertTrue(prefs().getBoolean("passiveMode", false) && prefs().getBoolean("hybridMode", false))
        val u = screen<UnsafeSettings>(R.id.button32)
        for ((id, key) in listOf(R.id.switchCompactMode to "compactMode", R.id.switchHideContacts to "hideContacts",
                R.id.switchUseMasks to "useMasks", R.id.blockHidden to "blockHiddenSet", R.id.notAskNotification to "notAsk")) {
            click(u, id)
            // The key is used as the failure message, so a failing row names itself.
            assertTrue(key, prefs().getBoolean(key, false))
        }
        contactsSwitch(u, R.id.blockAllExpectContacts, 62, "expectContacts")
    }
}
