package callfilter.billing

import android.telecom.Call
import io.reactivex.subjects.BehaviorSubject

/**
 * The call shown by CallActivity. [state] replays the current call state to late subscribers.
 */
object OngoingCall {
    val state: BehaviorSubject<Int> = BehaviorSubject.create()

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, newState: Int) {
            state.onNext(newState)
        }
    }

    var call: Call? = null
        set(value) {
            field?.unregisterCallback(callback)
            field = value
            if (value != null) {
                value.registerCallback(callback)
                state.onNext(value.state)
            }
        }
}
