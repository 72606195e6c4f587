/*
 * Lets the user switch protection off for a number of hours. It saves the end of that period, in
 * epoch milliseconds, as "disable" in the "Settings" preferences, and the screen closes once the
 * value is stored.
 */
package callfilter.app

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** Disables security for the given number of hours by storing the deadline in "disable". */
class DisableSecurityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disable_security)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Button>(R.id.buttonDisableSecurity).setOnClickListener {
            // Empty or non-numeric input becomes 0 and gets the same toast as a zero or negative
            // count.
            val hours = findViewById<EditText>(R.id.editDisableHours).text.toString().toLongOrNull() ?: 0L
            if (hours <= 0L) {
                Toast.makeText(this, getString(R.string.disable_toast_no_hours), Toast.LENGTH_SHORT).show()
            } else {
                // One hour is 3,600,000 ms, so entering 2 stores the current time plus 7,200,000.
                getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                    .putLong("disable", System.currentTimeMillis() + hours * 3_600_000L).apply()
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
