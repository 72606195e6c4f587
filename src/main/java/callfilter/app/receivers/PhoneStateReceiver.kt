/*
 * Reacts to phone-state broadcasts. For every state other than RINGING, it sends AlertService an
 * EXIT request, so any shown call alert is removed and the service stops. A failure to start the
 * service is recorded to Crashlytics and logged.
 */
package callfilter.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import callfilter.app.services.AlertService
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PhoneStateReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        if(intent.extras?.getString("state") != null) {
            if (intent.extras?.getString("state") != "RINGING") {
                val alertService = Intent(context, AlertService::class.java)
                alertService.putExtra("CALL", "EXIT")
                try {
                    // From Android O the service has to be started as a foreground service, which
                    // is why AlertService calls startForeground even for EXIT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(alertService)
                    else
                        context.startService(alertService)
                } catch (e: Exception){
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.d("Callfilter", "Service is already down")
                }
            }
        }

    }
}
