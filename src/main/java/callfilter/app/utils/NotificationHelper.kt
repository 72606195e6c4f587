/*
 * Posts a block notice on the "CallFilter_block" channel, titled with the number and showing the
 * given text. On Android O and later the channel is created first.
 */
package callfilter.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import callfilter.app.R

/**
 * Posts the block notice on its own channel. A fixed id means each notice replaces the last one.
 */
class NotificationHelper(private val context: Context) {

    fun show(number: String, text: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so repeating this
            // on every show is allowed.
            val channel = NotificationChannel("CallFilter_block", "CallFilter_block", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "CallFilter blocked calls"
            notificationManager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, "CallFilter_block")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(number)
                .setContentText(text)
                .setAutoCancel(true)
                .build()
        // Id 34 differs from the ask notification's id 33, so a block notice replaces only an
        // earlier block notice and never the ask notification.
        notificationManager.notify(34, notification)
    }
}
