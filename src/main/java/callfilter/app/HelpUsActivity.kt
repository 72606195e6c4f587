/*
 * Support screen whose Subscribe button starts the monthly subscription purchase through the
 * shared BillingManager instance. The instance is created on first use and asked to connect while
 * connectionState is 0. The click handler retries that connection, and it launches the purchase
 * flow only once monthlySkuDetails is available.
 */
package callfilter.app

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import callfilter.billing.BillingManager

/**
 * Support screen: Subscribe runs the monthly subscription purchase flow. The subscription is
 * stored by BillingManager's purchase listener and by UpdateDownloader from the server's answer.
 */
class HelpUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_us)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // BillingManager.instance is a shared field, so a manager created here is reused on later
        // visits instead of being created again.
        if (BillingManager.instance == null) {
            BillingManager.instance = BillingManager(this)
        }
        val billingManager = BillingManager.instance!!
        if (billingManager.connectionState == 0) {
            billingManager.connectToBilling(applicationContext)
        }

        // monthlySkuDetails stays null until billing has connected.
        findViewById<Button>(R.id.buttonSubscribe).setOnClickListener {
            // A click while disconnected asks to connect again. That same click still shows the
            // not-connected toast when monthlySkuDetails is still null.
            if (billingManager.connectionState == 0) {
                billingManager.connectToBilling(applicationContext)
            }
            billingManager.monthlySkuDetails?.let {
                val responseCode = billingManager.launchBillingFlow(it, this)
                // A nonzero response code is shown after the error text, so code 7 appears as the
                // message followed by 7.
                if (responseCode != 0) {
                    Toast.makeText(applicationContext, getString(R.string.helpus_toast_error_with_code) + responseCode, Toast.LENGTH_SHORT).show()
                }
            } ?: Toast.makeText(applicationContext, getString(R.string.helpus_toast_gp_not_connected), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
