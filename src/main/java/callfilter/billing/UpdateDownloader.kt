/*
 * Checks a subscription with the app's server and records the answer as "isSubscribed" in
 * "Settings". Each of the three public entry points passes its arguments to verify. verify posts
 * token, order and mode to the verify path on a new thread, and stores true only when the trimmed
 * answer is exactly "1".
 */
package callfilter.billing

import android.content.Context
import android.util.Log
import callfilter.app.utils.postToServer

/**
 * Subscription check against the app's server: `<server>verify` answers "1" for a valid
 * subscription. Any other answer, or none, stores "isSubscribed" as false.
 */
class UpdateDownloader(val context: Context) {

    fun checkSubscription(token: String, order: String, mode: Int) {
        verify(token, order, mode)
    }

    /**
     * The signature argument is sent in the order field.
     */
    fun start(token: String, signature: String, mode: Int) {
        verify(token, signature, mode)
    }

    fun setSubscribedAndToken(token: String, order: String, mode: Int) {
        verify(token, order, mode)
    }

    private fun verify(token: String, order: String, mode: Int) {
        Thread {
            val answer = try {
                postToServer(context, "verify", mapOf("token" to token, "order" to order, "mode" to mode.toString()))
                        .inputStream.bufferedReader().use { it.readText() }.trim()
            } catch (e: Exception) {
                Log.d("Callfilter", "Subscription check failed: $e")
                ""
            }
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("isSubscribed", answer == "1").apply()
        }.start()
    }
}
