/*
 * Robolectric tests of the call screen. Each Call is built through its hidden constructor around a
 * proxy adapter that records the name of every request the Call sends toward Telecom, so a test
 * can check which buttons sent which requests. The first test starts from CallService and follows
 * the started intent into CallActivity, and the second sets OngoingCall.call directly. Rx
 * computation work is sent to a TestScheduler so the delayed close runs only when the test moves
 * time forward.
 */
package callfilter.app

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.view.View
import android.widget.Button
import android.widget.TextView
import callfilter.app.services.CallService
import callfilter.billing.OngoingCall
import com.android.internal.telecom.IInCallAdapter
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {

    /**
     * Time on this scheduler moves only through advanceTimeBy, which makes a delay exact and
     * repeatable.
     */
    private val scheduler = TestScheduler()
    // what the Call asked Telecom to do, by method name
    private val requests = mutableListOf<String>()

    @Before
    fun setUp() {
        // Installed before each test so that Rx computation timers in the app run on the test
        // scheduler and not on real threads.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    }

    @After
    fun tearDown() {
        // OngoingCall.call is shared between tests, so it is cleared and the default Rx schedulers
        // are restored after each one.
        OngoingCall.call = null
        RxJavaPlugins.reset()
    }

    private fun newCall(state: Int): Call {
        // Every IInCallAdapter method is answered by recording its name and returning null, so
        // answerCall and disconnectCall end up in requests in the order they were called.
        val binder = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java)) { _, method, _ -> requests.add(method.name); null }
        // Call has no public constructor, so reflection passes a null Phone, the id "call1", the
        // recording adapter, the starting state and the remaining arguments as listed.
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            from(Phone::class.java, null), from(String::class.java, "call1"),
            from(InCallAdapter::class.java, InCallAdapter(binder as IInCallAdapter)),
            from(Int::class.javaPrimitiveType, state), from(String::class.java, "callfilter.app"),
            from(Int::class.javaPrimitiveType, 30))
        // The handle gives the number that the call screen shows.
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:5551234")).build())
        return call
    }

    @Test
    fun ringingCallOpensCallScreen() {
        Robolectric.buildService(CallService::class.java).create().get().onCallAdded(newCall(Call.STATE_RINGING))
        // nextStartedActivity removes the intent from the queue, so it is read once and then
        // reused to build the activity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        // The info text is the state label and the number, on two lines.
        assertEquals("Ringing\n5551234", activity.findViewById<TextView>(R.id.callInfo).text.toString())
        val answer = activity.findViewById<Button>(R.id.answer)
        assertEquals(View.VISIBLE, answer.visibility)
        answer.performClick()
        activity.findViewById<Button>(R.id.hangup).performClick()
        // Answer comes first and hang-up second, and no other request may appear.
        assertEquals(listOf("answerCall", "disconnectCall"), requests)
    }

    @Test
    fun activeShowsHangUpOnlyAndDisconnectedCloses() {
        val call = newCall(Call.STATE_RINGING)
        // Set directly, without going through CallService, so the activity picks up the call from
        // OngoingCall.
        OngoingCall.call = call
        val activity = Robolectric.buildActivity(CallActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234"))).setup().get()
        // Once the call is active, only hang-up is still offered.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.answer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.hangup).visibility)
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED)
        // 999 ms after the disconnect the activity is still open, and one more millisecond closes
        // it, so the delay is exactly 1000 ms on the computation scheduler.
        scheduler.advanceTimeBy(999, TimeUnit.MILLISECONDS)
        assertFalse(activity.isFinishing)
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
    }
}
