/*
 * Stores screened calls in the RecentCalls table of recentcalls.db. Each save adds one row stamped
 * with the current time.
 */
package callfilter.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The RecentCalls table; timestamp is in epoch seconds.
 */
class RecentCallsHelper(context: Context) : SQLiteOpenHelper(context, "recentcalls.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE RecentCalls(phone TEXT, timestamp INTEGER, time TEXT, name TEXT, type TEXT, type_data TEXT, need_to_write INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun save(record: CallRecord, needToWrite: Int) {
        val values = ContentValues()
        values.put("phone", record.number)
        // Stored in seconds rather than milliseconds: 12,345 ms becomes 12.
        values.put("timestamp", System.currentTimeMillis() / 1000L)
        values.put("time", record.time)
        values.put("name", record.name)
        values.put("type", record.type)
        values.put("type_data", record.typeData)
        values.put("need_to_write", needToWrite)
        // insert always adds a new row, so saving the same number twice leaves two rows.
        writableDatabase.insert("RecentCalls", null, values)
    }
}
