// Stand-in for the Play Billing client's internal logger and bundle reader.
package g.c.a.b.e.d

import android.os.Bundle
import android.util.Log

object a {
    /** The bundle's RESPONSE_CODE; 6 (error) when the bundle or the code is missing. */
    fun a(bundle: Bundle?, tag: String): Int = bundle?.getInt("RESPONSE_CODE", 6) ?: 6

    /** The bundle's DEBUG_MESSAGE, or "". */
    fun d(bundle: Bundle?, tag: String): String = bundle?.getString("DEBUG_MESSAGE") ?: ""

    fun e(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun f(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
