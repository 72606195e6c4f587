// Stand-in for the Play Billing client's BillingClientImpl: state and executor; supports no store feature.
package g.a.a.a

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

class d_2(
    version: String?,
    /** Pending purchases enabled. */
    @JvmField val p: Boolean,
    context: Context,
    private val listener: h_2
) : c_2() {
    /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    @JvmField var a_4 = 0
    /** Library version. */
    @JvmField val b: String = version ?: "3.0.3"
    @JvmField val c = Handler(Looper.getMainLooper())
    @JvmField val e: Context = context.applicationContext
    @JvmField val d = Broadcasts(e)
    lateinit var g_3: ServiceConnection
    // Store features; none is known to be supported.
    @JvmField val h = false
    @JvmField val j = false
    @JvmField val k = false
    @JvmField val m = false
    @JvmField val n_2 = false
    @JvmField val o = false
    private val pool = Executors.newCachedThreadPool()

    /** Ready. */
    fun a() = a_4 == 2

    fun b(): Handler = c

    /** Hands [result] to the purchases listener, with no purchases. */
    fun c(result: g_2) {
        c.post { listener.a(result, null) }
    }

    /** The result for a call that could not be started. */
    fun d(): g_2 = n.l

    /** Runs [call] off the main thread; [onTimeout] runs on [handler] if it is not done in time. */
    fun <T> e(call: Callable<T>, timeoutMs: Long, onTimeout: Runnable?, handler: Handler): Future<T>? {
        val future = pool.submit(call)
        handler.postDelayed({
            if (!future.isDone) {
                future.cancel(true)
                onTimeout?.run()
            }
        }, timeoutMs)
        return future
    }

    class Broadcasts(@JvmField val a: Context) {
        @JvmField val b = Receiver(this)
    }

    /** Receives store purchase broadcasts; without a store none is trusted, so it ignores them. */
    class Receiver(@JvmField val c: Broadcasts) : BroadcastReceiver() {
        /** Registered. */
        @JvmField var b = false

        override fun onReceive(context: Context, intent: Intent) {}
    }
}
