/*
 * Robolectric tests of ScreeningService that reach it through its binder, as Telecom does, and
 * read its decision from the first response given to a recording adapter. Each test first prepares
 * state: local data files, list rows, settings or contacts. It then checks the verdict together
 * with the side effects the app leaves behind: notifications, the block counter, RecentCalls rows,
 * pending jobs and the AlertService start. Number data sits in zzdata/db<prefix>.zdata files under
 * filesDir.
 */
package callfilter.app.services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import android.telecom.CallScreeningService.ParcelableCallResponse
import android.telecom.ParcelableCall
import callfilter.app.R
import callfilter.app.data.CallsCacheHelper
import callfilter.app.data.RecentCallsHelper
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * List rows added here are the same ones the service reads, with 1 meaning black and 2 meaning
     * white.
     */
    private val lists = CallsCacheHelper(app)
    private val jobs = app.getSystemService(JobScheduler::class.java)
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Screens an incoming call as Telecom does: binds the service, sends the call through the
     * binder with a recording adapter, and returns whether the first response (the one Telecom
     * takes) disallows the call. A null number is a hidden one.
     */
    private fun screen(number: String?): Boolean {
        val responses = mutableListOf<ParcelableCallResponse>()
        // Only onScreeningResponse is recorded, and its third argument holds the response.
        val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICallScreeningAdapter::class.java)) { _, m, a ->
            if (m.name == "onScreeningResponse") responses.add(a[2] as ParcelableCallResponse); null
        } as ICallScreeningAdapter
        // A ringing incoming call with empty child and conferenceable lists; a null number leaves
        // the handle null.
        val call = ParcelableCall.ParcelableCallBuilder().setId("c1").setState(Call.STATE_RINGING)
            .setChildCallIds(listOf()).setConferenceableCallIds(listOf())
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(number?.let { Uri.parse("tel:$it") }).createParcelableCall()
        // asInterface on a local binder returns the service's own stub, so screenCall runs inside
        // the test process.
        val binder = Robolectric.buildService(ScreeningService::class.java).create().get().onBind(Intent())
        ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
        // Runs any work the service posted, so the response exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return responses.first().shouldDisallowCall()
    }

    /**
     * Writes "ZI", the record count and the version, then whatever records the block writes.
     */
    private fun dataFile(prefix: String, version: Int, count: Int, records: DataOutputStream.() -> Unit) {
        val dir = File(app.filesDir, "zzdata").apply { mkdirs() }
        DataOutputStream(FileOutputStream(File(dir, "db$prefix.zdata"))).use {
            it.writeBytes("ZI"); it.writeInt(count); it.writeByte(version); it.records()
        }
    }

    /** Every notification shown, as "title: text". */
    private fun shown() = notes.allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    /** The RecentCalls row of phone, as "name/type". */
    private fun recent(phone: String): String =
        RecentCallsHelper(app).readableDatabase.rawQuery("SELECT name, type FROM RecentCalls WHERE phone = ?",
            arrayOf(phone)).use { it.moveToFirst(); "${it.getString(0)}/${it.getString(1)}" }

    @Test
    fun localDataFilesBlockPriorityOneAndAllowPriorityFive() {
        // Each record holds the digits that follow the file's prefix, so 61234567 in file 791
        // stands for +79161234567.
        dataFile("791", 1, 3) {
            writeInt(61234567); writeByte(15); writeInt(61112233); writeByte(52); writeInt(61110005); writeByte(5)
        }
        // Version 2 records carry one more byte; 1234567 in file 792 is +79201234567, because the
        // leading 0 of 01234567 is lost in the int.
        dataFile("792", 2, 1) { writeInt(1234567); writeByte(0); writeByte(150) }
        assertTrue(screen("+79161234567"))
        assertTrue(shown().contains("+79161234567: " + app.getString(R.string.sCat_5)))
        assertEquals(1, app.getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("blockCounter", 0))
        // The RecentCalls row has an empty name and type 1.
        assertEquals("/1", recent("+79161234567"))
        // The job holds the number without its "+" and a timestamp in seconds.
        val extras = jobs.getPendingJob(1766)!!.extras
        assertEquals("79161234567", extras.getString("phone"))
        assertTrue(System.currentTimeMillis() / 1000 - extras.getInt("timestamp") < 5)
        assertTrue(screen("+79201234567"))
        // A second block replaces the pending job, so its extras now hold the newer number.
        assertEquals("79201234567", jobs.getPendingJob(1766)!!.extras.getString("phone"))
        assertFalse(screen("+79161112233"))
        assertFalse(screen("+79161110005"))
        // Only the two blocked calls are counted.
        assertEquals(2, app.getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("blockCounter", 0))
    }

    @Test
    fun missingDataFileAllowsUnlistedAndDownloadsButBlocksBlackList() {
        // With no data file, an unknown number is let through and the update job is scheduled.
        assertFalse(screen("+79301234567"))
        assertNotNull(jobs.getPendingJob(AutoUpdateService.UPDATE_ID))
        lists.addToList("+79301112233", "Spam", 1)
        assertTrue(screen("+79301112233"))
    }

    @Test
    fun blackListBlocksWhiteListAllowsAndMasksNeedTheSetting() {
        lists.addToList("+79401112233", "Spam Co", 1)
        lists.addToList("+79402223344", "Mom", 2)
        // A trailing * makes a mask, which has an effect only when useMasks is on.
        lists.addToList("+7916*", "Mask", 1)
        assertTrue(screen("+79401112233"))
        assertTrue(shown().contains("+79401112233: " + app.getString(R.string.sScreenBlackList) + ", Spam Co"))
        assertFalse(screen("+79402223344"))
        // A white-listed call is saved with its list name and type 5.
        assertEquals("Mom/5", recent("+79402223344"))
        assertFalse(screen("+79165550001"))
        settings.edit().putBoolean("useMasks", true).commit()
        assertTrue(screen("+79165550002"))
    }

    @Test
    fun hiddenDisableAndExpectContactsSettings() {
        // A hidden number is allowed until blockHiddenSet is turned on.
        assertFalse(screen(null))
        settings.edit().putBoolean("blockHiddenSet", true).commit()
        assertTrue(screen(null))
        lists.addToList("+79401112233", "", 1)
        // A disable deadline one minute ahead lets even a black-listed number through.
        settings.edit().putLong("disable", System.currentTimeMillis() + 60000).commit()
        assertFalse(screen("+79401112233"))
        settings.edit().remove("disable").putBoolean("expectContacts", true).commit()
        // With expectContacts on and the contacts permission granted, any number that is not a
        // contact is blocked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertTrue(screen("+79501234567"))
        assertTrue(shown().contains("+79501234567: " + app.getString(R.string.sBlockAllExpectContacts)))
        // A single PhoneLookup row for this exact number makes it a contact, so it is allowed.
        val known = RoboCursor().apply { setResults(arrayOf(arrayOf<Any>(1, "+79502223344", "Bob"))) }
        shadowOf(app.contentResolver).setCursor(
            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+79502223344")), known)
        assertFalse(screen("+79502223344"))
    }

    @Test
    fun repeatWithin240sShowsNoSecondAskAndDontBlockWhiteLists() {
        assertFalse(screen("+79301234567"))
        // Notification 33 asks whether to block; a repeat call right away leaves that same object
        // in place.
        val ask = notes.getNotification(33)
        assertFalse(screen("+79301234567"))
        assertSame(ask, notes.getNotification(33))
        // Action 1 is "don't block"; once its broadcast is handled, the ask notification is
        // cancelled and the number is white-listed with an empty name.
        ask.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notes.getNotification(33))
        assertEquals(listOf(Pair("+79301234567", "")), lists.getList(2))
    }

    @Test
    fun passiveModeStartsAlertAndAllows() {
        settings.edit().putBoolean("passiveMode", true).commit()
        lists.addToList("+79401112233", "Spam Co", 1)
        // Passive mode lets the call through even for a black-listed number, and starts
        // AlertService with the black list text.
        assertFalse(screen("+79401112233"))
        val alert = shadowOf(app).nextStartedService
        assertEquals(AlertService::class.java.name, alert.component!!.className)
        assertEquals(app.getString(R.string.sRecentBlackList), alert.getStringExtra("text"))
    }
}
