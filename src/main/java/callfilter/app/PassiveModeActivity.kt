/*
 * Shows the passive and hybrid mode switches plus a permission status, and keeps both switches in
 * step with the shared "Settings" preferences file. On create and on each resume, the stored flags
 * are read into the switches and the overlay and phone-state check refreshes the warning. A toggle
 * goes through PassiveModeCheckListener to the companion save methods. The help text and the
 * request button go through PassiveModeClickListener, which calls back into
 * updatePermissionWarning.
 */
package callfilter.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.HashMap

class PassiveModeActivity : AppCompatActivity() {

    /**
     * Map from view id to view, created on first use, so repeated findView calls skip searching
     * the hierarchy.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Looks each id up once with findViewById and returns the cached view after that; an id not in
     * the layout caches null, and the !! then throws NullPointerException on every call.
     */
    fun findView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var findViewById = viewCache!![id]
        if (findViewById == null) {
            findViewById = findViewById<View>(id)
            viewCache!![id] = findViewById
        }
        return findViewById!!
    }

    /**
     * Only ever switches a toggle on: a stored false, or a missing key that defaults to false,
     * leaves the switch in whatever state it already has.
     */
    fun loadSwitchStates() {
        val sp: SharedPreferences? = applicationContext?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        if (sp?.getBoolean("passiveMode", false) == true) {
            (findView(R.id.switchPassiveMode) as SwitchMaterial).isChecked = true
        }
        if (sp?.getBoolean("hybridMode", false) == true) {
            (findView(R.id.switchHybridMode) as SwitchMaterial).isChecked = true
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_passive_mode)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        delegate.setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // Restoring runs before the listeners below are attached, so setting a switch here does
        // not trigger a save of the value just read.
        loadSwitchStates()
        updatePermissionWarning()
        (findView(R.id.switchPassiveMode) as SwitchMaterial).setOnCheckedChangeListener(PassiveModeCheckListener(0, this))
        (findView(R.id.switchHybridMode) as SwitchMaterial).setOnCheckedChangeListener(PassiveModeCheckListener(1, this))
        (findView(R.id.help2) as TextView).setOnClickListener(PassiveModeClickListener(0, this))
        (findView(R.id.button41) as Button).setOnClickListener(PassiveModeClickListener(1, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes after any returned activity, including the overlay settings screen started
        // with request code 68.
        updatePermissionWarning()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up changes made while away; because the listeners are attached by
        // now, a switch that turns on fires a save of the same true value.
        loadSwitchStates()
        updatePermissionWarning()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                updatePermissionWarning()
            }
        } else {
            updatePermissionWarning()
        }
    }

    /**
     * Shows the granted text and disables the request button only when both the overlay and
     * READ_PHONE_STATE permissions are held; nothing here reverts them, so once set they stay for
     * the life of this view.
     */
    fun updatePermissionWarning() {
        if (Settings.canDrawOverlays(this) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("Callfilter", "CHECKED")
            (findView(R.id.textPermissionWarning) as TextView).text = getString(R.string.pas_PermissionsGranted)
            (findView(R.id.button41) as Button).isEnabled = false
        }
    }

    companion object {
        fun savePassiveMode(activity: PassiveModeActivity, checked: Boolean) {
            val editor: SharedPreferences.Editor? = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("passiveMode", checked)
            editor?.apply()
        }

        fun saveHybridMode(activity: PassiveModeActivity, checked: Boolean) {
            val editor: SharedPreferences.Editor? = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("hybridMode", checked)
            editor?.apply()
        }
    }
}
