/*
 * Runs as a foreground service that draws a call alert as an overlay window and removes it again.
 * onStartCommand either handles an EXIT request through showForeground and then hideAlert, or
 * builds the overlay from the text, type and who extras. It places the overlay at the position
 * saved under alertX and alertY. The current overlay is kept in alertView and mirrored in
 * AlertState.isAlertShown, and both hideAlert and a repeat show remove the old window before
 * dropping it. Close clicks and touches on the window are handed to AlertCloseListener and
 * AlertTouchListener.
 */
package callfilter.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import callfilter.app.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import filter.core.helper.AlertCloseListener
import filter.core.helper.AlertState
import filter.core.helper.AlertTouchListener
import kotlin.jvm.internal.Ref

class AlertService : Service(){

    /**
     * The overlay currently attached to the window manager, or null. removeView must be called on
     * it before it is replaced or cleared, otherwise the old window stays on screen.
     */
    var alertView: View? = null
    companion object {
        const val DEFAULT_FLAG = 0
    }
    /**
     * Posts the ongoing notification and promotes the service to the foreground. Tapping the
     * notification restarts this service with CALL set to NOTE, which onStartCommand treats like
     * any non-EXIT request, so the alert is shown with empty text and the default type.
     */
    fun showForeground(){
        val notificationManager= getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this, AlertService::class.java)
        intent.putExtra("CALL", "NOTE")

        val pi = PendingIntent.getService(this, 3, intent, DEFAULT_FLAG)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Notification channels exist only from Android O on. Creating a channel with an
                // existing id does not duplicate it, so this can run on every call.
                val serviceChannel = NotificationChannel("CallFilter_service", getString(R.string.pas_ServiceName), NotificationManager.IMPORTANCE_DEFAULT)

                serviceChannel.enableLights(false)
                serviceChannel.setShowBadge(false)
                serviceChannel.enableVibration(false)
                serviceChannel.setSound(null, null)
                serviceChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                notificationManager.createNotificationChannel(serviceChannel)
            }catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        val notificationBuilder = NotificationCompat.Builder(this, "CallFilter_service")
        notificationBuilder.setTicker(null)
        notificationBuilder.setContentTitle(getString(R.string.app_name))
        notificationBuilder.setContentText(getString(R.string.pas_ServiceName))
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_foreground)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
        notificationBuilder.setContentIntent(pi)
        Log.d("Callfilter", "startForeground called!")
        // Notification id 1 is reused, so each call replaces the same notification.
        startForeground(1, notificationBuilder.build())
    }
    fun hideAlert(){
        // Leaves the foreground state and removes the notification before the service stops itself
        // below.
        stopForeground(true)
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        if(alertView != null) {
            windowManager.removeView(alertView)
            alertView = null
        }

        // An EXIT with no alert shown stops the service too, as it was started only for this.
        AlertState.isAlertShown = false
        stopSelf()

    }
    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing "CALL" extra, or no intent on a sticky restart, becomes "" and is treated as a
        // request to show the alert.
        val callStatus = intent?.getStringExtra("CALL") ?: ""
        // EXIT still goes through startForeground, because PhoneStateReceiver starts the service
        // with startForegroundService on Android O and later.
        if( callStatus == "EXIT") {
            showForeground()
            hideAlert()
            return START_NOT_STICKY
        }

        val text: String = intent?.getStringExtra("text") ?: ""
        // A missing type defaults to 1, which the when below shows as an unwanted call.
        val type: Int = intent?.getIntExtra("type", 1) ?: 1
        val who: String = intent?.getStringExtra("who") ?: ""

        showForeground()

        // A full-width overlay that takes no key focus, shows over the lock screen and dims what
        // lies behind it by dimAmount.
        val params: WindowManager.LayoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT)
            }
            else{
                // Before Android O the overlay uses the older TYPE_SYSTEM_ERROR window type.
                WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        PixelFormat.TRANSLUCENT)
            }

        val pref = applicationContext?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val posX = pref?.getInt("alertX",0) ?: 0
        // With the START or CENTER gravity below, the defaults place the alert at the left edge,
        // 300 pixels above the vertical centre.
        val posY = pref?.getInt("alertY", -300) ?: -300


        params.gravity = Gravity.START or Gravity.CENTER
        params.x = posX
        params.y = posY

        params.dimAmount = 0.1f

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // A mutable holder instead of a plain val, so that the same reference can be passed to
        // AlertTouchListener together with params and windowManager.
        val alert = Ref.ObjectRef<View?>()

        // Without the overlay permission, alert.element stays null and the safe calls below skip
        // the whole view setup. If addView throws, the error is recorded, but the inflated view
        // stays assigned.
        if(inflater != null && Settings.canDrawOverlays(this)) {
            try {
                alert.element = inflater.inflate(R.layout.alert_frame, null)
                windowManager.addView(alert.element, params)
            } catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        val typeView = alert.element?.findViewById<TextView>(R.id.textView21)
        alert.element?.findViewById<TextView>(R.id.textView_name)?.text = text
        val statusView = alert.element?.findViewById<ImageView>(R.id.imageView_status)
        // Type 5 marks an allowed call, 1 an unwanted one, and any other value an undefined one,
        // each with its own label and icon.
        when (type) {
            5 -> {
                typeView?.text = getString(R.string.pas_AllowedCall)
                statusView?.setImageResource(R.drawable.ic_positive)
            }
            1 -> {
                typeView?.text = getString(R.string.pas_UnwantedCall)
                statusView?.setImageResource(R.drawable.ic_negative)
            }
            else -> {
                typeView?.text = getString(R.string.pas_NotDefCall)
                statusView?.setImageResource(R.drawable.ic_question)
            }
        }
        // A non-empty who replaces the type label but keeps the icon chosen above.
        if(who != ""){
            typeView?.text = who
        }

        val closeImage = alert.element?.findViewById<ImageButton>(R.id.imageButtonClose)
        closeImage?.setImageResource(R.drawable.ic_window_close)
        closeImage?.setBackgroundColor(getColor(R.color.alertBack))
        closeImage?.setColorFilter(getColor(R.color.alertText))
        closeImage?.setOnClickListener(AlertCloseListener(this))


        alert.element?.findViewById<ConstraintLayout>(R.id.root_container)?.setOnTouchListener(
                AlertTouchListener(this, params, windowManager, alert)
        )

        // A second call's alert replaces the window still shown for the first.
        if(alertView != null) {
            windowManager.removeView(alertView)
        }
        alertView = alert.element
        AlertState.isAlertShown = true
        return START_STICKY
    }
}
