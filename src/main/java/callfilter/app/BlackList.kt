/*
 * Manages one of the user's lists: black (type 1, the default) or white (type 2), as chosen by the
 * intent extra "type". Entries are read from CallsCacheHelper into the entries field and shown as
 * "phone name" rows. The add button normalizes the typed number before calling addToList, and a
 * long press removes that row's phone. Every change calls showEntries again, which keeps entries
 * in step with the list view; the long-press handler relies on this because it uses the row
 * position as an index into entries.
 */
package callfilter.app

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import callfilter.app.data.CallsCacheHelper

/**
 * Black list (extra "type" 1) or white list (2): shows its entries, adds a number with a name,
 * and removes an entry on a long press.
 */
class BlackList : AppCompatActivity() {

    private var type = 1
    private lateinit var helper: CallsCacheHelper
    private var entries: List<Pair<String, String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_black_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        type = intent.getIntExtra("type", 1)
        supportActionBar?.title = getString(if (type == 2) R.string.list_title_white else R.string.list_title_black)
        helper = CallsCacheHelper(this)
        showEntries()

        findViewById<Button>(R.id.buttonAddEntry).setOnClickListener {
            val input = findViewById<EditText>(R.id.editListNumber).text.toString().trim()
            // A trailing * marks a mask, kept as typed; other numbers are stored in the form
            // ScreeningService looks up.
            val phone = if (input.endsWith("*")) input else
                PhoneNumberUtils.formatNumberToE164(input, getString(R.string.defaultCountryIso)) ?: input.filter { it.isDigit() }
            // When E.164 formatting fails, only the digits of the input are kept, so "(555) 12-34"
            // becomes "5551234". An input with no digits ends up empty and is rejected here.
            if (phone.isEmpty()) {
                Toast.makeText(this, getString(R.string.list_toast_empty_number), Toast.LENGTH_SHORT).show()
            } else {
                // BWList holds one row per phone and addToList replaces on conflict. Adding a
                // number that is already on the other list therefore moves it to this one.
                helper.addToList(phone, findViewById<EditText>(R.id.editListName).text.toString().trim(), type)
                findViewById<EditText>(R.id.editListNumber).setText("")
                findViewById<EditText>(R.id.editListName).setText("")
                showEntries()
                Toast.makeText(this, getString(R.string.list_toast_added), Toast.LENGTH_SHORT).show()
            }
        }

        // removeFromList deletes by phone alone, so the row disappears whichever list type it
        // belongs to.
        findViewById<ListView>(R.id.listEntries).setOnItemLongClickListener { _, _, position, _ ->
            helper.removeFromList(entries[position].first)
            showEntries()
            Toast.makeText(this, getString(R.string.list_toast_removed), Toast.LENGTH_SHORT).show()
            true
        }
    }

    /**
     * Reloads from the database in rowid order, so newly added entries appear at the end of the
     * list.
     */
    private fun showEntries() {
        entries = helper.getList(type)
        findViewById<ListView>(R.id.listEntries).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { "${it.first} ${it.second}" })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
