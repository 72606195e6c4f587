/*
 * Keeps the periodic database update scheduled: each broadcast asks UpdateScheduler whether an
 * update is scheduled, and schedules one only if none is. scheduleUpdate sets an hourly repeating
 * wake-up alarm that sends this same broadcast, so the check runs again every hour.
 */
package callfilter.app.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import filter.core.helper.UpdateScheduler

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if(context != null){
            val update = UpdateScheduler()
            if(!update.isScheduled(context)){
                val pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // The stored period is in hours and is converted to milliseconds; the default of
                // 24 gives 86,400,000.
                val period = (pref?.getInt("updateTime", 24) ?: 24) * 60 * 60 * 1000L
                update.schedule(context, period)
            }

        }

    }
    fun scheduleUpdate(context: Context){
        val am =  context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, UpdateReceiver::class.java)
        val pi = PendingIntent.getBroadcast(context, 6633, intent, 0)
        // The first alarm fires immediately, then every 3,600,000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60*60*1000, pi)
    }
}
