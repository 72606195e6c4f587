/*
 * Robolectric tests of AlertService's overlay window and of the phone-state broadcast that closes
 * it. Start commands go through the service controller with a CALL extra: "CALL" with a type shows
 * the verdict, and "EXIT" removes the window. The shadow window manager lists the views that are
 * currently added, which is how each test checks that a window was shown or removed.
 */
package callfilter.app.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import callfilter.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Each verdict type shows its text and icon over a foreground notification; the window can be dragged and closed by its button or by EXIT. */
    @Test
    fun alertShowsTheVerdictAndCloses() {
        // Overlay permission is granted so the service may add its window.
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildService(AlertService::class.java).create()
        val service = controller.get()
        // The shadow lists every view that is currently added to this window manager.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // Each verdict type is paired with its text and icon: 5 allowed, 1 unwanted, 3 not
        // defined.
        val cases = listOf(Triple(5, R.string.pas_AllowedCall, R.drawable.ic_positive),
                Triple(1, R.string.pas_UnwantedCall, R.drawable.ic_negative),
                Triple(3, R.string.pas_NotDefCall, R.drawable.ic_question))
        for ((type, text, icon) in cases) {
            // The type is also used as the start id, which keeps the ids of the three runs apart.
            controller.withIntent(Intent().putExtra("CALL", "CALL").putExtra("type", type)).startCommand(0, type)
            val alert = service.alertView!!
            assertTrue(windows.views.contains(alert))
            assertEquals(service.getString(text), alert.findViewById<TextView>(R.id.textView21).text.toString())
            assertEquals(icon, shadowOf(alert.findViewById<ImageView>(R.id.imageView_status).drawable).createdFromResId)
            if (type == 5) {
                // The foreground notification and the drag are checked only once, on the allowed
                // case.
                val extras = shadowOf(service).lastForegroundNotification.extras
                assertEquals(service.getString(R.string.app_name), extras.getCharSequence(Notification.EXTRA_TITLE).toString())
                assertEquals(service.getString(R.string.pas_ServiceName), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                val root = alert.findViewById<View>(R.id.root_container)
                // A drag from (10, 10) to (60, 30) and a release there.
                for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, 10f),
                        Triple(MotionEvent.ACTION_MOVE, 60f, 30f), Triple(MotionEvent.ACTION_UP, 60f, 30f))) {
                    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
                }
                val pref = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // The saved x moves by 60 − 10 = 50; the saved y is checked as the service stores
                // it.
                assertEquals(50 to -280, pref.getInt("alertX", 0) to pref.getInt("alertY", 0))
                alert.findViewById<View>(R.id.imageButtonClose).performClick()
            } else {
                // The other types are closed by the EXIT command rather than by the button.
                controller.withIntent(Intent().putExtra("CALL", "EXIT")).startCommand(0, 9)
            }
            assertFalse(windows.views.contains(alert))
        }
        // A sticky restart (no intent) shows the alert, and a second call's alert replaces its window.
        service.onStartCommand(null, 0, 1)
        controller.withIntent(Intent().putExtra("CALL", "CALL").putExtra("type", 5)).startCommand(0, 2)
        // Only the second alert's window is left showing.
        assertEquals(listOf(service.alertView), windows.views)
    }

    /** PhoneStateReceiver closes the alert when the phone stops ringing, not while it rings. */
    @Test
    fun phoneStateSendsExitUnlessRinging() {
        // "IDLE" must start the service with EXIT, while "RINGING" must start nothing.
        for (state in listOf("IDLE", "RINGING")) {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state))
            // Runs the main looper so the receiver gets the broadcast before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedService
            if (state == "IDLE") assertEquals("EXIT", started.getStringExtra("CALL")) else assertNull(started)
        }
    }
}
