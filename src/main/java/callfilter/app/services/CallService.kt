package callfilter.app.services

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import callfilter.app.CallActivity
import callfilter.billing.OngoingCall

/**
 * In-call UI the system binds while the app is the default phone app; shows each call in
 * CallActivity.
 */
class CallService : InCallService() {

    override fun onCallAdded(call: Call) {
        OngoingCall.call = call
        startActivity(Intent(this, CallActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setData(call.details.handle))
    }

    override fun onCallRemoved(call: Call) {
        OngoingCall.call = null
    }
}
