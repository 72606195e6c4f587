/*
 * Robolectric tests that MainActivity starts on its settings controls and requests the screening
 * role, and that the other first screens and the alert layout inflate. The screen text is
 * collected by walking the window's view tree.
 */
package callfilter.app

import android.app.role.RoleManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Depth-first walk that collects every non-empty TextView text. Buttons and switches extend
     * TextView, so their labels are included too.
     */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** The start: launches MainActivity as the launcher does and prints what its screen shows. */
    @Test
    fun startsWithSettingsControlsAndAsksForTheScreeningRole() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = texts(activity.window.decorView)
        // Printed so that a failing run shows what the screen actually held.
        shown.forEach { println(it) }
        assertTrue(shown.contains(activity.getString(R.string.sSettingsNotifyIfBlock)))
        assertTrue(shown.contains(activity.getString(R.string.sSettingsDisableSec)))
        assertTrue(shown.contains("0.99.0"))
        // The role request is started for a result, so it is read from the for-result queue.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun firstCommitScreensOpenWithTheirResources() {
        for (screen in listOf(CallActivity::class.java, DbUpdateSetActivity::class.java,
                PassiveModeActivity::class.java, UnsafeSettings::class.java)) {
            // Each screen is started with no extras and has to come up on its defaults.
            assertTrue(Robolectric.buildActivity(screen).setup().get().window.decorView.isShown)
        }
        // The activity is only created, not set up, because it serves here just as a context for
        // inflating the layout with no parent.
        val alert = LayoutInflater.from(Robolectric.buildActivity(MainActivity::class.java).get())
                .inflate(R.layout.alert_frame, null)
        assertTrue(alert.findViewById<View>(R.id.imageButtonClose) != null)
    }
}
