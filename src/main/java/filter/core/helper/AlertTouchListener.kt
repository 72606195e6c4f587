/*
 * Lets the user drag AlertService's floating window. On touch down it records the window position
 * and the finger's screen position. Each move sets the window to that starting position plus the
 * finger's offset. On release, the position is saved in "Settings" as "alertX" and "alertY".
 */
package filter.core.helper

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import callfilter.app.services.AlertService
import kotlin.jvm.internal.Ref

/**
 * Drags the alert window with the finger; on release the position is saved as "alertX"/"alertY"
 * in "Settings" for the next alert.
 */
class AlertTouchListener(
    private val service: AlertService,
    private val params: WindowManager.LayoutParams,
    private val windowManager: WindowManager,
    private val alertRef: Ref.ObjectRef<View?>
) : View.OnTouchListener {

    /**
     * Window and finger positions captured at ACTION_DOWN; each move is measured from these.
     */
    private var startX = 0
    private var startY = 0
    private var touchX = 0f
    private var touchY = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = params.x
                startY = params.y
                touchX = event.rawX
                touchY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // For example, a window at x 100 touched at rawX 300, with the finger then moved
                // to rawX 340, is placed at x 140.
                params.x = startX + (event.rawX - touchX).toInt()
                params.y = startY + (event.rawY - touchY).toInt()
                windowManager.updateViewLayout(alertRef.element, params)
            }
            MotionEvent.ACTION_UP -> {
                service.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                    .putInt("alertX", params.x)
                    .putInt("alertY", params.y)
                    .apply()
            }
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this listener.
        return true
    }
}
