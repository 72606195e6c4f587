/*
 * Hosts six preference switches and a button to CacheManagement, all backed by the same "Settings"
 * preferences file that PassiveModeActivity uses. onCreate restores each stored flag into its
 * switch, then attaches one UnsafeSettingsCheckListener per switch, whose kind selects a companion
 * method. Five switches save their key directly. The expectContacts switch goes through
 * handleExpectContacts, which may request READ_CONTACTS and leave the final save or rollback to
 * onRequestPermissionsResult. Restoring comes before the listeners are attached, so restoring
 * writes nothing back.
 */
package callfilter.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import callfilter.app.ui.CacheManagement

import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.HashMap

class UnsafeSettings : AppCompatActivity() {

    /**
     * Cache of views by id, created on first use and filled by findView.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Looks each id up once through findViewById and returns the cached view afterwards; an id
     * absent from the layout caches null, and the !! throws.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsafe_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        delegate.setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // Each restore only turns a switch on; false or a missing key leaves the switch as
        // inflated.
        val sp: SharedPreferences? = applicationContext?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        if (sp?.getBoolean("compactMode", false) == true) {
            (findView(R.id.switchCompactMode) as SwitchMaterial).isChecked = true
        }
        if (sp?.getBoolean("hideContacts", false) == true) {
            (findView(R.id.switchHideContacts) as SwitchMaterial).isChecked = true
        }
        if (sp?.getBoolean("useMasks", false) == true) {
            (findView(R.id.switchUseMasks) as SwitchMaterial).isChecked = true
        }
        // The switch follows the stored flag alone, even if READ_CONTACTS is no longer held.
        if (sp?.getBoolean("expectContacts", false) == true) {
            (findView(R.id.blockAllExpectContacts) as SwitchMaterial).isChecked = true
        }
        if (sp?.getBoolean("blockHiddenSet", false) == true) {
            (findView(R.id.blockHidden) as SwitchMaterial).isChecked = true
        }
        if (sp?.getBoolean("notAsk", false) == true) {
            (findView(R.id.notAskNotification) as SwitchMaterial).isChecked = true
        }
        (findView(R.id.switchCompactMode) as SwitchMaterial).setOnCheckedChangeListener(UnsafeSettingsCheckListener(0, this))
        (findView(R.id.switchHideContacts) as SwitchMaterial).setOnCheckedChangeListener(UnsafeSettingsCheckListener(1, this))
        (findView(R.id.switchUseMasks) as SwitchMaterial).setOnCheckedChangeListener(UnsafeSettingsCheckListener(2, this))
        (findView(R.id.notAskNotification) as SwitchMaterial).setOnCheckedChangeListener(UnsafeSettingsCheckListener(3, this))
        (findView(R.id.blockHidden) as SwitchMaterial).setOnCheckedChangeListener(UnsafeSettingsCheckListener(4, this))
        (findView(R.id.blockAllExpectContacts) as SwitchMaterial).setOnCheckedChangeListener(UnsafeSettingsCheckListener(5, this))
        (findView(R.id.button36) as Button).setOnClickListener(object : View.OnClickListener {
            // Opens the cache management screen; no result is expected back.
            override fun onClick(v: View) {
                val i = Intent(this@UnsafeSettings, CacheManagement::class.java)
                startActivity(i)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * In this class only handleExpectContacts requests permissions, so every result is handled as
     * the READ_CONTACTS request with code 62, and requestCode is not checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // On a grant the expectContacts flag is stored as true, completing the toggle that started
        // the request.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                val editor: SharedPreferences.Editor? = getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                editor?.putBoolean("expectContacts", true)
                editor?.apply()
            }
        } else {
            // On denial, or on an empty result from a cancelled request, the switch is unchecked.
            // That fires the listener with false, which runs handleExpectContacts(false) and
            // stores false, so the stored flag matches the switch.
            Toast.makeText(this, getString(R.string.sAccessToContactsNotGranted), Toast.LENGTH_SHORT).show()
            (findView(R.id.blockAllExpectContacts) as SwitchMaterial).isChecked = false
        }
    }

    companion object {
        /**
         * Each save method writes one boolean key; apply updates the in-memory preferences at once
         * and writes to disk in the background.
         */
        fun saveCompactMode(settings: UnsafeSettings, checked: Boolean) {
            val editor: SharedPreferences.Editor? = settings.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("compactMode", checked)
            editor?.apply()
        }

        fun saveHideContacts(settings: UnsafeSettings, checked: Boolean) {
            val editor: SharedPreferences.Editor? = settings.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("hideContacts", checked)
            editor?.apply()
        }

        fun saveUseMasks(settings: UnsafeSettings, checked: Boolean) {
            val editor: SharedPreferences.Editor? = settings.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("useMasks", checked)
            editor?.apply()
        }

        fun saveBlockHiddenSet(settings: UnsafeSettings, checked: Boolean) {
            val editor: SharedPreferences.Editor? = settings.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("blockHiddenSet", checked)
            editor?.apply()
        }

        fun saveNotAsk(settings: UnsafeSettings, checked: Boolean) {
            val editor: SharedPreferences.Editor? = settings.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            editor?.putBoolean("notAsk", checked)
            editor?.apply()
        }

        /**
         * Storing true needs READ_CONTACTS: if it is held, true is stored now; otherwise the
         * permission is requested with code 62 and nothing is stored yet. Example: turning the
         * switch on without the permission leaves expectContacts false until
         * onRequestPermissionsResult sees a grant.
         */
        fun handleExpectContacts(settings: UnsafeSettings, checked: Boolean) {
            if (checked) {
                if (ContextCompat.checkSelfPermission(settings.applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    val editor: SharedPreferences.Editor? = settings.applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                    editor?.putBoolean("expectContacts", checked)
                    editor?.apply()
                } else {
                    if (settings.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(
                            settings,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            62
                        )
                    } else {
                        ActivityCompat.requestPermissions(
                            settings,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            62
                        )
                    }
                }
            } else {
                // Turning the switch off never needs the permission and always stores false.
                val editor: SharedPreferences.Editor = settings.applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                editor.putBoolean("expectContacts", checked)
                editor.apply()
            }
        }
    }
}
