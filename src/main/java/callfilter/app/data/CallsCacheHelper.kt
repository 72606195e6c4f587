package callfilter.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The call cache (CallsCache) and the user's lists (BWList, type 1 black, 2 white, one row per
 * phone), both in callfilter.db.
 */
class CallsCacheHelper(context: Context) : SQLiteOpenHelper(context, "callfilter.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        createTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun ensureTables() {
        createTables(writableDatabase)
    }

    private fun createTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CallsCache(phone TEXT, timestamp INTEGER, type TEXT, type_data TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS BWList(phone TEXT PRIMARY KEY, name TEXT, type INTEGER)")
    }

    /**
     * Adds the phone to list type, replacing any entry it already has.
     */
    fun addToList(phone: String, name: String, type: Int) {
        val values = ContentValues()
        values.put("phone", phone)
        values.put("name", name)
        values.put("type", type)
        writableDatabase.insertWithOnConflict("BWList", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeFromList(phone: String) {
        writableDatabase.delete("BWList", "phone = ?", arrayOf(phone))
    }

    /**
     * Phone to name for every entry of list type, in insertion order.
     */
    fun getList(type: Int): List<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        val c = readableDatabase.rawQuery("SELECT phone, name FROM BWList WHERE type = ? ORDER BY rowid",
                arrayOf(type.toString()))
        while (c.moveToNext()) {
            list.add(Pair(c.getString(0), c.getString(1) ?: ""))
        }
        c.close()
        return list
    }
}
