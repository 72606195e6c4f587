/*
 * Click listener that closes the alert by calling hideAlert on the AlertService it was given.
 */
package filter.core.helper

import android.view.View
import callfilter.app.services.AlertService

/**
 * The alert's close button.
 */
class AlertCloseListener(private val service: AlertService) : View.OnClickListener {

    override fun onClick(v: View?) {
        service.hideAlert()
    }
}
