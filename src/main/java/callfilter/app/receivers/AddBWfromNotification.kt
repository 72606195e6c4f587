package callfilter.app.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import callfilter.app.data.CallsCacheHelper

/**
 * The ask notification's "don't block" action: puts the phone on the white list and closes the
 * ask notification (id 33).
 */
class AddBWfromNotification : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("action") == "addWhiteList") {
            val phone = intent.getStringExtra("phone") ?: return
            CallsCacheHelper(context).addToList(phone, "", 2)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(33)
        }
    }
}
