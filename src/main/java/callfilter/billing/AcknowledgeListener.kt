/*
 * Singleton callback that only logs a debug line when its a method fires.
 */
package callfilter.billing

import android.util.Log
import g.a.a.a.b
import g.a.a.a.g_2

object AcknowledgeListener : b  {
    private const val TAG = "Callfilter"

    override fun a(it: g_2) {
        Log.d(TAG, "AcknowledgePurchaseResponseListener fired!")
    }
}
