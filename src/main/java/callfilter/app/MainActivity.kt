package callfilter.app

import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import callfilter.app.ui.settings.SettingsFragment
import kotlinx.android.synthetic.main.fragment_settings.*

/**
 * The launcher screen: hosts First2Fragment and SettingsFragment, and asks for the call-screening
 * role, without which the system never binds ScreeningService.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1)
            }
        }
    }

    /**
     * Codes 61 and 62 are SettingsFragment's contacts requests for "ignoreContacts" and
     * "showContacts". On denial the switch is turned back off, and its listener stores false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val key = when (requestCode) {
            61 -> "ignoreContacts"
            62 -> "showContacts"
            else -> return
        }
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
        } else {
            Toast.makeText(this, getString(R.string.sAccessToContactsNotGranted), Toast.LENGTH_SHORT).show()
            val settings = supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsFragment
            if (requestCode == 61) {
                settings.switchIgnoreContacts.isChecked = false
            } else {
                settings.switchShowContacts.isChecked = false
            }
        }
    }
}
