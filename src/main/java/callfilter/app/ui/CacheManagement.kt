/*
 * Shows how many rows the CallsCache table holds and deletes all of them on request. onCreate and
 * the clear button both call showCount, which counts the table directly, so the number on screen
 * follows the last change made here.
 */
package callfilter.app.ui

import android.database.DatabaseUtils
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import callfilter.app.R
import callfilter.app.data.CallsCacheHelper

/** Shows how many numbers the call cache holds and empties it. */
class CacheManagement : AppCompatActivity() {

    private lateinit var helper: CallsCacheHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cache_management)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        helper = CallsCacheHelper(this)
        showCount()

        findViewById<Button>(R.id.buttonClearCache).setOnClickListener {
            // A null where clause deletes every row. The user's lists live in the separate BWList
            // table and are not touched.
            helper.writableDatabase.delete("CallsCache", null, null)
            showCount()
            Toast.makeText(this, getString(R.string.cache_toast_cleared), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showCount() {
        // queryNumEntries counts rows, and CallsCache has no key on phone, so a number cached
        // twice is counted twice.
        val count = DatabaseUtils.queryNumEntries(helper.readableDatabase, "CallsCache")
        findViewById<TextView>(R.id.textCacheCount).text = getString(R.string.cache_count, count)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
