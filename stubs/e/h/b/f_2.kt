// Stand-in for androidx NotificationCompat.Builder under its obfuscated name: builds through it.
package e.h.b

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

class f_2(private val context: Context, private val channelId: String) {
    /** Carries the ticker, time, icon and flags the caller sets. */
    @JvmField val n = Notification()
    /** Priority. */
    @JvmField var h = 0
    /** Content intent. */
    @JvmField var f: PendingIntent? = null
    private var title: CharSequence? = null
    private var text: CharSequence? = null

    fun e(title: CharSequence?) {
        this.title = c(title)
    }

    fun d(text: CharSequence?) {
        this.text = c(text)
    }

    /** Sets or clears [flag] in the notification flags. */
    fun f(flag: Int, on: Boolean) {
        n.flags = if (on) n.flags or flag else n.flags and flag.inv()
    }

    fun b(): Notification = NotificationCompat.Builder(context, channelId)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(n.icon)
        .setWhen(n.`when`)
        .setTicker(n.tickerText)
        .setPriority(h)
        .setContentIntent(f)
        .setOngoing((n.flags and Notification.FLAG_ONGOING_EVENT) != 0)
        .setAutoCancel((n.flags and Notification.FLAG_AUTO_CANCEL) != 0)
        .build()

    companion object {
        /** Cuts [text] to 5120 characters; null stays null. */
        @JvmStatic
        fun c(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}
