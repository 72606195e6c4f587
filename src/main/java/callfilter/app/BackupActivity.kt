/*
 * Writes the black and white lists to backup.txt in the app's external files folder and reads them
 * back into CallsCacheHelper. Save reads list 1 and then list 2 through getList and writes one
 * type;phone;name line per entry. Restore splits each line back into those fields and calls
 * addToList, which replaces any entry already stored for that phone. Entries missing from the file
 * are left as they are.
 */
package callfilter.app

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import callfilter.app.data.CallsCacheHelper

import java.io.File

/**
 * Saves both lists to backup.txt in the app's external files folder, one "type;phone;name" line
 * per entry, and restores them from it.
 */
class BackupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val helper = CallsCacheHelper(this)
        val file = File(getExternalFilesDir(null), "backup.txt")

        findViewById<Button>(R.id.buttonBackupSave).setOnClickListener {
            // Each entry becomes a line such as "1;+15551234;Spam". The type comes first so that
            // restore can read it before the free-text name.
            val lines = listOf(1, 2).flatMap { type -> helper.getList(type).map { "$type;${it.first};${it.second}" } }
            file.writeText(lines.joinToString("\n"))
            Toast.makeText(this, getString(R.string.backup_toast_saved), Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.buttonBackupRestore).setOnClickListener {
            if (!file.exists()) {
                Toast.makeText(this, getString(R.string.backup_toast_no_file), Toast.LENGTH_SHORT).show()
            } else {
                for (line in file.readLines()) {
                    // With limit 3, any ';' inside a name stays in parts[2]. Lines that split into
                    // fewer than three fields are skipped.
                    val parts = line.split(";", limit = 3)
                    if (parts.size == 3) {
                        helper.addToList(parts[1], parts[2], parts[0].toInt())
                    }
                }
                Toast.makeText(this, getString(R.string.backup_toast_restored), Toast.LENGTH_SHORT).show()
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
