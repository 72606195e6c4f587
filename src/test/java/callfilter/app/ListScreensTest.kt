/*
 * Robolectric tests that open the list, review, backup, cache and help screens through the buttons
 * that lead to them, then check both the toasts and the database rows. Every test that goes
 * through a button clicks it, takes the intent the app started from the application shadow, and
 * builds the next activity from that intent, so any extras carried by the intent reach the screen.
 * List contents are read back through CallsCacheHelper.getList. Type 1 is the list that the black
 * list screen and the negative review fill, and type 2 is the list that "don't block" fills.
 */
package callfilter.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import callfilter.app.data.CallsCacheHelper
import callfilter.app.ui.CacheManagement
import callfilter.billing.BillingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The list, backup, cache and support screens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {

    /**
     * A getter and not a stored value, so it always returns the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the helper is opened only after the test's application exists.
     */
    private val lists by lazy { CallsCacheHelper(app) }
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * The text of the newest toast, null if none was shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** Starts the screen [a] last asked for (after clicking [id] in it). */
    private inline fun <reified T : Activity> next(a: Activity, id: Int): T {
        click(a, id)
        // nextStartedActivity takes the intent off the queue, so each call uses up the start
        // caused by its own click.
        return Robolectric.buildActivity(T::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }
    /**
     * Begins at the settings screen of a freshly set-up MainActivity.
     */
    private inline fun <reified T : Activity> fromSettings(id: Int): T =
        next(Robolectric.buildActivity(MainActivity::class.java).setup().get(), id)

    @Test
    fun blackListAddsListsRefusesEmptyAndRemoves() {
        val b = fromSettings<BlackList>(R.id.blackListButton)
        // Fills both fields and presses add, as a user would.
        fun add(number: String, name: String) {
            b.findViewById<EditText>(R.id.editListNumber).setText(number)
            b.findViewById<EditText>(R.id.editListName).setText(name)
            click(b, R.id.buttonAddEntry)
        }
        add("89161234567", "Ivan")
        add("8 (495) 123-45-67", "Shop")
        val shown = b.findViewById<ListView>(R.id.listEntries)
        // Numbers are stored in normalised form: the leading 8 becomes +7, and spaces, brackets
        // and dashes are removed, so "8 (495) 123-45-67" becomes "+74951234567". Each row shows
        // the number and the name.
        assertEquals(listOf("+79161234567 Ivan", "+74951234567 Shop"), (0 until shown.count).map { shown.getItemAtPosition(it) })
        // An empty number is refused with a toast and the list stays as it was.
        add("", "Nobody")
        assertEquals(b.getString(R.string.list_toast_empty_number), toast())
        // A long press on row 0 removes Ivan from both the database and the list, leaving only
        // Shop.
        shown.onItemLongClickListener.onItemLongClick(shown, null, 0, 0)
        assertEquals(listOf("+74951234567" to "Shop"), lists.getList(1))
        assertEquals(1, shown.count)
    }

    @Test
    fun askDontBlockWhiteListsAndReviewSavesToBlackList() {
        val ask = Intent(app, AskActivity::class.java).putExtra("phone", "+79161234567")
        // "Don't block" puts the number in list 2 with an empty name.
        click(Robolectric.buildActivity(AskActivity::class.java, ask).setup().get(), R.id.buttonAskNotBlock)
        assertEquals(listOf("+79161234567" to ""), lists.getList(2))
        // A fresh AskActivity is built because the first one was already used; its block button
        // opens the negative review.
        val review = next<addReview_negative>(Robolectric.buildActivity(AskActivity::class.java, ask).setup().get(), R.id.buttonAskBlock)
        review.findViewById<EditText>(R.id.editReviewComment).setText("spam")
        // Saving stores the comment as the name in list 1 and closes the review.
        click(review, R.id.buttonReviewSave)
        assertEquals(listOf("+79161234567" to "spam"), lists.getList(1))
        assertTrue(review.isFinishing)
    }

    @Test
    fun backupReportsMissingFileThenRestoresClearedLists() {
        lists.addToList("+79161234567", "Ivan", 1)
        lists.addToList("+74951234567", "", 2)
        val b = fromSettings<BackupActivity>(R.id.button38)
        // Restoring before any save has no file to read, so the screen only shows a toast.
        click(b, R.id.buttonBackupRestore)
        assertEquals(b.getString(R.string.backup_toast_no_file), toast())
        click(b, R.id.buttonBackupSave)
        // Both list types share the BWList table, so this one delete empties both, and the restore
        // has to bring back both rows with their types.
        lists.writableDatabase.delete("BWList", null, null)
        click(b, R.id.buttonBackupRestore)
        assertEquals(listOf("+79161234567" to "Ivan"), lists.getList(1))
        assertEquals(listOf("+74951234567" to ""), lists.getList(2))
    }

    @Test
    fun cacheManagementEmptiesTheCache() {
        for (phone in listOf("+79161234567", "+74951234567")) {
            lists.writableDatabase.insert("CallsCache", null, ContentValues().apply { put("phone", phone) })
        }
        // The cache screen is reached in two steps, from settings to UnsafeSettings and then
        // through button36.
        val c = next<CacheManagement>(fromSettings<UnsafeSettings>(R.id.button32), R.id.button36)
        // The format argument is a Long, matching the count the screen formats.
        assertEquals(c.getString(R.string.cache_count, 2L), c.findViewById<TextView>(R.id.textCacheCount).text.toString())
        click(c, R.id.buttonClearCache)
        assertEquals(0L, DatabaseUtils.queryNumEntries(lists.readableDatabase, "CallsCache"))
    }

    @Test
    fun subscribeWithoutBillingSaysNotConnected() {
        // With no BillingManager instance, subscribing cannot reach billing.
        BillingManager.instance = null
        val h = fromSettings<HelpUsActivity>(R.id.button33)
        click(h, R.id.buttonSubscribe)
        // The toast is posted to the main looper, so the looper is run before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(h.getString(R.string.helpus_toast_gp_not_connected), toast())
        // A failed subscribe must leave isSubscribed unset.
        assertFalse(app.getSharedPreferences("Settings", 0).getBoolean("isSubscribed", false))
    }
}
