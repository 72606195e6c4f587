/*
 * Handles the two clickable views of PassiveModeActivity, chosen by kind: 0 opens the help link in
 * a viewer, and 1 asks for the overlay and READ_PHONE_STATE permissions. The answers come back
 * through the activity's onActivityResult and onRequestPermissionsResult, and both refresh the
 * warning.
 */
package callfilter.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View

import androidx.core.app.ActivityCompat

import androidx.core.content.ContextCompat

class PassiveModeClickListener(private val kind: Int, private val activity: PassiveModeActivity) :
        View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            // help link
            0 -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.db_help_link))))
            // request the overlay and phone state permissions
            1 -> {
                val permission = Manifest.permission.READ_PHONE_STATE
                if (!Settings.canDrawOverlays(activity)) {
                    // The overlay settings intent, aimed at this package, replaces the activity's
                    // own intent before it is started with request code 68.
                    activity.intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${activity.getPackageName()}")
                    )
                    activity.startActivityForResult(activity.intent, 68)
                }
                // A held permission needs no request; otherwise READ_PHONE_STATE is requested with
                // code 67.
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), 67)
                    } else {
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), 67)
                    }
                }
                if(Settings.canDrawOverlays(activity)){
                    ContextCompat.checkSelfPermission(activity, permission)
                }
                // Refreshes at once, but a request just made is still pending, so the lasting
                // update comes from the result callbacks.
                activity.updatePermissionWarning()
            }
            else -> throw NullPointerException()
        }
    }

}
