/*
 * Shows the in-call screen for OngoingCall. While started, it subscribes to OngoingCall.state and
 * redraws the state label and the answer and hang-up buttons on each emitted state. It closes
 * itself one second after a disconnected state. Button taps go through two shared listeners that
 * act on OngoingCall.call directly. Subscriptions live in one CompositeDisposable that is filled
 * in onStart and cleared in onStop, so each visible period starts fresh.
 */
package callfilter.app

import android.os.Bundle
import android.telecom.Call
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import callfilter.billing.OngoingCall
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class CallActivity : AppCompatActivity()
{
    companion object
    {
        const val NO_ID: Int = 0
    }

    private lateinit var number: String
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        // The phone number is the scheme-specific part of the launch Intent's URI, so
        // "tel:5551234" yields "5551234"; with no URI the number shown is empty.
        number = intent.data?.schemeSpecificPart ?: ""
    }

    override fun onStart()
    {
        super.onStart()

        findViewById<Button>(R.id.answer).setOnClickListener(CallClickListener.ANSWER)
        findViewById<Button>(R.id.hangup).setOnClickListener(CallClickListener.HANGUP)

        val obs = OngoingCall.state
        disposables.add(obs.subscribe(::updateUi))
        // Close the screen a second after the call has ended
        disposables.add(obs.filter { it == Call.STATE_DISCONNECTED }
                           .delay(1, TimeUnit.SECONDS)
                           .firstElement()
                           .subscribe { finish() })
    }

    override fun onStop()
    {
        super.onStop()
        // clear() disposes the subscriptions but keeps the container reusable, so the next onStart
        // can add new ones.
        disposables.clear()
    }

    private fun updateUi(state: Int)
    {
        val stateName =
            when (state)
            {
            Call.STATE_NEW -> "NEW"
            Call.STATE_DIALING -> "DIALING"
            Call.STATE_RINGING -> "RINGING"
            Call.STATE_HOLDING -> "HOLDING"
            Call.STATE_ACTIVE -> "ACTIVE"
            Call.STATE_DISCONNECTED -> "DISCONNECTED"
            Call.STATE_SELECT_PHONE_ACCOUNT -> "SELECT_PHONE_ACCOUNT"
            Call.STATE_CONNECTING -> "CONNECTING"
            Call.STATE_DISCONNECTING -> "DISCONNECTING"
            else -> { "UNKNOWN" }
            }

        // A state name such as "DISCONNECTED" becomes "Disconnected", shown above the number.
        findViewById<TextView>(R.id.callInfo).text = "${stateName.toLowerCase().capitalize()}\n$number"

        findViewById<Button>(R.id.answer).visibility =
            if (state == Call.STATE_RINGING) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.hangup).visibility =
            if (state in listOf(Call.STATE_DIALING, Call.STATE_RINGING, Call.STATE_ACTIVE)) View.VISIBLE else View.GONE
    }

    /**
     * Action 0 answers and 1 disconnects; both throw if OngoingCall.call is null at tap time.
     */
    private class CallClickListener(val action: Int): View.OnClickListener
    {
        override fun onClick(v: View?)
        {
            when (action)
            {
            0 -> OngoingCall.call!!.answer(0)
            1 -> OngoingCall.call!!.disconnect()
            }
        }

        companion object
        {
            val ANSWER: CallClickListener = CallClickListener(0)
            val HANGUP: CallClickListener = CallClickListener(1)
        }
    }
}
