/*
 * Decides, for each call the system hands it, whether to block it or let it through, and records
 * and reports that decision. onScreenCall first keeps the update jobs scheduled, lets outgoing
 * calls and calls during a paused period through, and handles calls without a readable number on
 * their own path. For other numbers it builds a CallRecord from the CallsCache table or, failing
 * that, from a binary data file chosen by number prefix. It then asks NumberLookup for a black or
 * white list match, and otherwise applies the contact settings before the final type-based
 * decision. The helpers save each call through RecentCallsHelper, post notifications, start
 * AlertService, schedule a recheck job and keep a block counter. A call seen again within 240
 * seconds takes a quieter path.
 */
package callfilter.app.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import callfilter.app.AskActivity
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.data.CallRecord
import callfilter.app.data.CallsCacheHelper
import callfilter.app.data.DataFileReader
import callfilter.app.data.NumberLookup
import callfilter.app.data.RecentCallsHelper
import filter.core.helper.UpdateScheduler
import callfilter.app.receivers.AddBWfromNotification
import callfilter.app.receivers.UpdateReceiver
import filter.core.db.DatabaseDownloader
import callfilter.app.utils.NotificationHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InvalidObjectException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * onScreenCall answers calls through respondToCall, using one of the two responses built below.
 * The other methods are its helpers and keep no state in fields, so all shared state lives in
 * SharedPreferences, SQLite tables and the data files.
 */
class ScreeningService : CallScreeningService() {

    /**
     * Read-modify-write of blockCounter in the Main preferences, starting from 0 when the key is
     * absent. apply() updates memory at once and writes to disk in the background.
     */
    fun incrementBlockCounter() {
        val sharedPref = applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        val counter = sharedPref.getInt("blockCounter", 0)
        editor.putInt("blockCounter", counter + 1)
        editor.apply()
    }

    /**
     * Posts a notice for a blocked call unless notifyIfBlocking is off; it defaults to on. The
     * text comes from the third character of typeData. For "105" that is '5', giving sCat_5; for
     * the hidden-number record "1000" it is '0', giving hiddenNum; for "1091" it is '9', giving
     * sScreenBlackList. Any other character gives an empty category.
     */
    fun showBlockNotification(info: CallRecord) {
        val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        if (sharedPref != null) {
            if (sharedPref.getBoolean("notifyIfBlocking", true)) {
                var msg = info.typeData[2].toString()
                val notifyText = when (msg) {
                    "0" -> getString(R.string.hiddenNum)
                    "1" -> getString(R.string.sCat_1)
                    "2" -> getString(R.string.sCat_2)
                    "3" -> getString(R.string.sCat_3)
                    "4" -> getString(R.string.sCat_4)
                    "5" -> getString(R.string.sCat_5)
                    "6" -> getString(R.string.sCat_6)
                    "7" -> getString(R.string.sCat_7)
                    "8" -> getString(R.string.sCat_8)
                    "9" -> getString(R.string.sScreenBlackList)
                    else -> ""
                }
                // A name of "" or "0" counts as no name, so only the category is shown. Otherwise
                // the name follows after a comma.
                if ((info.name != "") and (info.name != "0")) {
                    msg = "$notifyText, ${info.name}"
                } else {
                    msg = notifyText
                }
                // info.number is shown as given; for hidden calls it is the hiddenNum text itself.
                val notify = NotificationHelper(applicationContext)
                notify.show(info.number, msg)
            }
        }
    }

    /**
     * Saves the call through RecentCallsHelper and, in some cases, also posts a notification
     * asking whether to block the number. The saved copy replaces the time field with the current
     * local time in dd.MM.yyyy H:mm form. needToWrite is passed to save unchanged: callers give 1
     * for a repeat call within the recent window and 0 otherwise.
     */
    fun showAskNotification(info: CallRecord, needToWrite: Int = 0) {
        val sqlHelper = RecentCallsHelper(this)
        val tz = TimeZone.getDefault()
        val df = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        df.timeZone = tz
        val nowAsISO = df.format(Date())
        val writeInfo = CallRecord(info.number, nowAsISO, info.name, info.type, info.typeData)
        // Fixed notification id, so a newer ask notification replaces the previous one instead of
        // stacking.
        var id = 33

        Log.d("Callfilter", "DataType: " + info.type)
        // No notification is posted for types 1, 5, 6, 2 and 4 or for any non-zero needToWrite. In
        // onScreenCall that leaves records whose type stayed "0" or came from the cache with
        // another value. The record is saved in every case at the end.
        if ((info.type != "1") and (info.type != "5") and (info.type != "6") and (info.type != "2") and (info.type != "4") and (needToWrite == 0)) {
            val phone = info.number
            val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            // notAsk defaults to false, so asking stays on unless the user turns it off.
            if (sharedPref == null || !sharedPref.getBoolean("notAsk", false)) {
                val context = applicationContext

                val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // From API 26 a notification needs an existing channel, and the id created here
                // must match the one given to the builder below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channelName = "CallFilter_ask"
                    val channelDescription = "CallFilter ask blocking"
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val notificationChannel = NotificationChannel(channelName, channelName, importance)
                    notificationChannel.description = channelDescription
                    notificationManager.createNotificationChannel(notificationChannel)
                }

                val mAskContent = Intent(context, AskActivity::class.java)
                mAskContent.putExtra("phone", phone)
                // Tapping the notification and pressing the More button both open AskActivity with
                // the phone extra. FLAG_CANCEL_CURRENT drops any earlier pending intent, so the
                // newest number is used.
                val mAskPending = PendingIntent.getActivity(context, 0, mAskContent, PendingIntent.FLAG_CANCEL_CURRENT)
                val mBlockContent = Intent(context, addReview_negative::class.java)
                mBlockContent.putExtra("phone", phone)
                // This uses the same request code 0 as the ask intent but targets a different
                // activity, so it stays a separate pending intent.
                val mBlockPending = PendingIntent.getActivity(context, 0, mBlockContent, PendingIntent.FLAG_CANCEL_CURRENT)
                val mIntent = Intent(context, AddBWfromNotification::class.java)
                mIntent.putExtra("action", "addWhiteList")
                mIntent.putExtra("phone", phone)
                // The positive button broadcasts to AddBWfromNotification with action
                // addWhiteList. FLAG_UPDATE_CURRENT puts this phone into the extras of any
                // existing matching intent.
                val mPendingIntent = PendingIntent.getBroadcast(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                val mBuilder = NotificationCompat.Builder(context, "CallFilter_ask")
                        .setSmallIcon(R.drawable.ic_help_circle)
                        .setColor(Color.argb(255, 255, 0, 0))
                        .setContentTitle(String.format(context.getString(R.string.sAskActionTitle), phone))
                        .setContentText(context.getString(R.string.sAskActionText))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_question))
                        .setAutoCancel(true)
                        .setContentIntent(mAskPending)
                        .addAction(R.drawable.ic_negative, context.getString(R.string.sAskActionBlockButton), mBlockPending)
                        .addAction(R.drawable.ic_positive, context.getString(R.string.sAskActionNotBlockButton), mPendingIntent)
                        .addAction(R.drawable.ic_question, context.getString(R.string.sAskActionMoreButton), mAskPending)
                        .build()
                notificationManager.notify(id, mBuilder)
            }
        }
        // Runs whether or not a notification was posted, including for hidden and list-matched
        // calls.
        sqlHelper.save(writeInfo, needToWrite)
    }

    /**
     * Saves a call decided by the contact settings directly, without going through
     * showAskNotification. A type of 1 stores type "2" with data "209"; any other value stores
     * type "4" with data "409". onScreenCall passes 1 for a blocked non-contact and 5 for a known
     * contact.
     */
    fun logCall(info: CallRecord, type: Int) {
        val sqlHelper = RecentCallsHelper(this)
        val timeZone = TimeZone.getDefault()
        val sdf = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        sdf.timeZone = timeZone
        val curDateTime = sdf.format(Date())
        var logElem: CallRecord
        if (type == 1) {
             logElem = CallRecord(info.number, curDateTime, "", "2", "209")
        } else {
             logElem = CallRecord(info.number, curDateTime, "", "4", "409")
        }
        sqlHelper.save(logElem, 0)
    }

    /**
     * Blocks and rejects the call, and keeps it out of the system call log and notifications.
     */
    fun buildBlockResponse(): CallScreeningService.CallResponse {
            return CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()
    }

    /**
     * Lets the call ring normally, with a call-log entry and the usual notification.
     */
    fun buildAllowResponse(): CallScreeningService.CallResponse {
            return CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSkipCallLog(false)
                    .setSkipNotification(false)
                    .build()
    }

    /**
     * Maps the last character of typeData to the category text passed to respondWithNotice. "0"
     * maps to the marker "undef", which respondWithNotice treats as nothing to show. So a number
     * found nowhere, with typeData "0", gets no alert. Any other character outside 1-9, or an
     * empty string, gives hiddenNum.
     */
    fun getCategoryName(category: String): String {
        Log.d("Callfilter", "IN: " + category)
        val categoryText = when (category) {
            "1" -> getString(R.string.sCat_1)
            "2" -> getString(R.string.sCat_2)
            "3" -> getString(R.string.sCat_3)
            "4" -> getString(R.string.sCat_4)
            "5" -> getString(R.string.sCat_5)
            "6" -> getString(R.string.sCat_6)
            "7" -> getString(R.string.sCat_7)
            "8" -> getString(R.string.sCat_8)
            "9" -> getString(R.string.sScreenBlackList)
            "0" -> "undef"
            else -> getString(R.string.hiddenNum)
        }
        return categoryText
    }

    fun isContactKnown(context: Context, phoneNumber: String): Boolean {
        // The number is URI-encoded so that characters such as + survive in the path.
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        // querying contact data store
        val cursor: Cursor? = context.getContentResolver().query(uri, arrayOf(PhoneLookup._ID,PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME ), null, null, null)
        // A null cursor counts as an unknown number. Callers check READ_CONTACTS before calling
        // this.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return true
                }
            } finally {
                // The finally block closes the cursor even when true is returned from inside the
                // try.
                cursor.close()
            }
        }
        return false
    }

    /**
     * Starts the on-screen alert when a mode asks for it; the text "undef" from getCategoryName
     * suppresses everything. In passive mode every category is alerted, and an allow response is
     * sent here before the caller sends its own. In hybrid mode only type 5, which callers pass on
     * the allowing paths, is alerted and allowed. With neither mode set, nothing happens here.
     */
    fun respondWithNotice(details: Call.Details, text: String, type: Int, name: String) {
        if (text != "undef") {
            if (applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("passiveMode", false)) {
                startAlertService(this, text, type, "CALL", name)
                respondToCall(details, buildAllowResponse())
                return
            }

            if (applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("hybridMode", false) and (type == 5)) {
                startAlertService(this, text, type, "CALL", name)
                respondToCall(details, buildAllowResponse())
            }
        }
    }

    /**
     * True when the latest RecentCalls row for this phone has a timestamp less than 240 seconds
     * before now, both counted in epoch seconds. Example: a stored 5000 against a current 5100
     * gives 100 < 240, so true. With no row, findDatetime stays 1, the difference is nearly the
     * whole current epoch time, and the result is false; the same happens when the query throws.
     */
    fun isRecentCall(phone: String): Boolean {
        val recentThreshold = 240
        val sqlHelper = RecentCallsHelper(this)
        val db = sqlHelper.readableDatabase
        val selection = "SELECT timestamp FROM RecentCalls WHERE phone = ? ORDER BY timestamp DESC LIMIT 1"
        var findDatetime = 1
        val c: Cursor
        try {
            c = db.rawQuery(selection, arrayOf(phone))
        } catch (e: SQLiteException) {
            return ((System.currentTimeMillis()/1000L).toInt() - findDatetime) < recentThreshold
        }
        if (c.count == 1) {
            c.moveToFirst()
            findDatetime = c.getInt(c.getColumnIndex("timestamp"))
        }
        // In onScreenCall this check runs before showAskNotification saves the current call.
        c.close()
        db.close()
        return ((System.currentTimeMillis()/1000L).toInt() - findDatetime) < recentThreshold
    }

    /**
     * The JobScheduler id is fixed at 1766, so scheduling again replaces any pending recheck. The
     * phone is stored without its plus, and the timestamp is in epoch seconds.
     */
    fun scheduleRecheckJob(number: String) {
        // Epoch seconds truncated to Int, the same unit that isRecentCall compares.
        val curTime = (System.currentTimeMillis()/1000L).toInt()
        val number = number.removePrefix("+") // Remove plus from number

        val extras = PersistableBundle()
        extras.putString("phone", number)
        extras.putInt("timestamp", curTime)
        // The job runs BlockNotifierService once any network is available, with phone and
        // timestamp as extras.
        val scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val component = ComponentName(this.getPackageName(),
                BlockNotifierService::class.java.getName())
        val builder = JobInfo.Builder(1766, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
        scheduler.schedule(builder.build())
    }

    /**
     * Starts AlertService with the call details as extras. The only caller, respondWithNotice,
     * passes "CALL", so the extras are always set.
     */
    fun startAlertService(context: Context, text: String, type: Int, call: String, name: String) {
        val intent = Intent(context, AlertService::class.java)
        if (!call.isBlank()) {
            intent.putExtra("CALL", call)
            intent.putExtra("text", text)
            intent.putExtra("type", type)
            intent.putExtra("who", name)
        }
        try {
            // From API 26 a start from the background has to go through startForegroundService.
            // Any failure to start is logged and swallowed, so screening goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.d("Callfilter", "Service is already down")
        }
    }

    override fun onScreenCall(callDetails: Call.Details) {
        // Keeps the periodic update job alive. If none is scheduled, one is set from the
        // updateTime setting in hours, default 24, converted to milliseconds: 24 × 60 × 60 × 1000
        // = 86,400,000.
        val scheduler = UpdateScheduler()
        if (!scheduler.isScheduled(this)) {
            val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val updateTime: Int = sharedPref?.getInt("updateTime", 24) ?: 24
            scheduler.schedule(this, updateTime * 60 * 60 * 1000L)
        }
        val updateReceiver = UpdateReceiver()
        // Also asks UpdateReceiver to schedule its update on every screened call.
        updateReceiver.scheduleUpdate(applicationContext)

        //Check if sdk version is 29 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && callDetails.callDirection == Call.Details.DIRECTION_OUTGOING) {
            respondToCall(callDetails, buildAllowResponse())
            return
        }

        var phone: String
        // A null handle or an unreadable URI part leaves the number as the "hidden" marker.
        try {
            phone = callDetails.handle.schemeSpecificPart
        } catch (npe: NullPointerException) {
            phone = "hidden"
        } catch (ise: IllegalStateException) {
            phone = "hidden"
        }
        // disable holds a time in epoch milliseconds. Until it passes, every call is allowed with
        // no lookup and no record.
        val timeEnd = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getLong("disable", 0)
        if (timeEnd > System.currentTimeMillis()) {
            respondToCall(callDetails, buildAllowResponse())
            return
        }

        // Hidden numbers skip all lookups. blockHiddenSet chooses type "1" with data "1000" and a
        // block, or type "5" with data "5000" and an allow. Both paths still call
        // showBlockNotification and save through showAskNotification, which posts no ask
        // notification for these types.
        if (phone == "hidden") {
            val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            var res = sharedPref?.getBoolean("blockHiddenSet", false) ?: false
            if (res) {
                val info = CallRecord(getString(R.string.hiddenNum), "", "", "1", "1000")
                showBlockNotification(info)
                showAskNotification(info, 0)
                respondWithNotice(callDetails, getString(R.string.hiddenNum), 1, "")
                respondToCall(callDetails, buildBlockResponse())
            } else {
                val info = CallRecord(getString(R.string.hiddenNum), "", "", "5", "5000")
                showBlockNotification(info)
                showAskNotification(info, 0)
                respondWithNotice(callDetails, getString(R.string.hiddenNum), 1, "")
                respondToCall(callDetails, buildAllowResponse())
            }
            return
        }

        // Formats the number to E.164 using the app's default country. When that returns null only
        // the digits are kept, so "(555) 12-34" becomes "5551234" with no plus.
        val phoneNumber: String = PhoneNumberUtils.formatNumberToE164(phone,
                getString(R.string.defaultCountryIso)) ?: phone.filter { it.isDigit() }
        // Type "0" with data "0" means unclassified; later stages overwrite these when they find
        // something.
        var callData = CallRecord(phoneNumber, "", "", "0", "0")
        // Numbers shorter than two characters are let through unchecked. This also keeps the
        // phoneNumber[0] access below from failing on an empty string.
        if (phoneNumber.length < 2) {
            respondToCall(callDetails, buildAllowResponse())
            return
        }
        // Reads the latest CallsCache row for the number. A failed query is reported to
        // Crashlytics and treated as a cache miss.
        val cacheHelper = CallsCacheHelper(applicationContext)
        cacheHelper.ensureTables()
        val db = cacheHelper.readableDatabase
        val selection = "SELECT * FROM CallsCache WHERE phone = ? ORDER BY timestamp DESC LIMIT 1"
        var c: Cursor? = null
        try {
            c = db.rawQuery(selection, arrayOf(phoneNumber))
        } catch (e: SQLiteException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        val cacheData: CallRecord
        if (c != null && c.count == 1) {
            c.moveToFirst()
            cacheData = CallRecord(phoneNumber, "0", "",
                    c.getString(c.getColumnIndex("type")), c.getString(c.getColumnIndex("type_data")),
                    "0")
        } else {
            cacheData = CallRecord(phoneNumber, "0", "0", "0", "0", "0")
        }
        c?.close()
        db.close()
        // A cached non-zero type is used as is, and the local data file is not read.
        if (cacheData.type != "0") {
            callData.type = cacheData.type
            callData.typeData = cacheData.typeData
        } else { //cache empty or numberLookup was not success
            var validNumber = phoneNumber
            // The data files are keyed by digits only, so the plus is dropped.
            if ("+" == phoneNumber[0].toString()) {
                validNumber = phoneNumber.substring(1)
            }
            // Numbers of six or fewer digits skip the file. The labelled run block lets the
            // missing-file case leave this lookup early and still go on to NumberLookup.
            if (validNumber.length > 6) run localDbLookup@{ //This phone number not in cache
                // The file is chosen by the first three digits, so "12345678901" reads
                // filesDir/zzdata/db123.zdata.
                var file = applicationContext.filesDir.toString() + "/zzdata/db" + validNumber.substring(0, 3) + ".zdata"
                var localStream: BufferedInputStream
                try {
                    localStream = BufferedInputStream(FileInputStream(file), 1024)
                } catch (e: FileNotFoundException) {
                    // A missing file starts a database download unless the number begins with 0,
                    // and this call continues without a local result.
                    val firstDigit = validNumber.substring(0, 1)
                    if (firstDigit != "0") {
                        val downloader = DatabaseDownloader(applicationContext)
                        downloader.download("")
                    }
                    return@localDbLookup
                }
                var db = DataFileReader(validNumber, localStream)
                // The header is cut to at most 14 characters. Everything after its first three
                // characters is the lookup key, so the key has at most 11 characters.
                if (db.header.length > 14) {
                  db.header = db.header.substring(0, 14)
                }
                var shortPhone: Long = db.header.substring(3).toLong()
                val numFourByte: String = db.header.substring(3)
                var numFirstByte: Int
                var numSecondByte: Int
                Log.d("Callfilter", "Short phone is: " + shortPhone)
                val data: String = try {
                    var sis = db.stream
                    val start = System.currentTimeMillis()
                    // File layout: the two characters ZI, an int record count and a version byte,
                    // then the records. Any other start throws, and the outer catch turns that
                    // into no match.
                    if (db.readString(sis, 2).startsWith("ZI", false)) {
                        var counter = db.readInt(sis).toLong()
                        var fourByte: Long
                        try {
                            Log.d("Callfilter", "Count: $counter")
                            val version = db.readByte(sis).toInt()
                            Log.d("Callfilter", "Version: $version")
                            var result = "0"
                            // Version 1 records are an int key and one data byte. The first record
                            // whose key equals the whole short number gives that byte, as a
                            // decimal string, as the result.
                            if (version == 1) {
                                while (counter > 0L) {
                                    val dbPhone = db.readInt(sis).toLong()
                                    val dbData = db.readByte(sis)
                                    if (dbPhone == shortPhone) {
                                        result = dbData.toString()
                                        break
                                    }
                                    counter--
                                }
                            } else {
                                // Other versions split the key: its first nine digits form the int
                                // compared with each record, and any tenth and eleventh digits are
                                // packed into the first record byte. The key "12345678905" gives
                                // fourByte 123456789 with "05" left over.
                                val numFourByteCut = if (numFourByte.length <= 8) {
                                    numFourByte
                                } else {
                                    numFourByte.substring(0, 9)
                                }
                                fourByte = java.lang.Long.parseLong(numFourByteCut)
                                Log.d("Callfilter", "fourByte: $fourByte")
                                // Packing of the digits after the ninth: none gives 0, and one
                                // digit d gives d, or 100 when d is 0. Two digits give their value
                                // when 10–99, 100 plus the last digit when the first is 0, and 200
                                // for "00". So "12345678905" gives 105 and "1234567893" gives 3,
                                // and no two cases share a byte value.
                                if (numFourByte.length < 10) {
                                    numFirstByte = 0
                                } else if (numFourByte.length < 11) {
                                    val lastDigit = numFourByte.takeLast(1)
                                    if (lastDigit == "0") {
                                        numFirstByte = 100
                                    } else {
                                        numFirstByte = lastDigit.toInt()
                                    }
                                } else {
                                    val lastTwoDigits = numFourByte.takeLast(2)
                                    val tenthDigit = lastTwoDigits.take(1)
                                    val eleventhDigit = lastTwoDigits.takeLast(1)
                                    if (lastTwoDigits == "00") {
                                        numFirstByte = 200
                                    } else if (tenthDigit == "0") {
                                        numFirstByte = "10$eleventhDigit".toInt()
                                    } else {
                                        numFirstByte = "0$lastTwoDigits".toInt()
                                    }
                                }
                                Log.d("Callfilter", "numFirstByte: $numFirstByte")
                                Log.d("Callfilter", "Enter to while, counter is: $counter")
                                // Each record here is an int key and two bytes. Both bytes are
                                // masked to 0–255, so values above 127 can still match
                                // numFirstByte.
                                while (counter > 0L) {
                                    val dbPhone = db.readInt(sis).toLong()
                                    val dbData = db.readByte(sis).toInt() and 0xff
                                    val dbData2 = db.readUnsignedByte(sis).toInt() and 0xff
                                    if ((dbPhone == fourByte) and (dbData == numFirstByte)) {
                                        Log.d("Callfilter", "((fourByte == numFourByte) and (firstByte == numFirstByte))")
                                        Log.d("Callfilter", "((" + dbPhone + " == " + fourByte + ") and (" + dbData + " == " + numFirstByte + "))")
                                        Log.d("Callfilter", "FOUND!!: " + db.header)
                                        numSecondByte = dbData2
                                        Log.d("Callfilter", "secondByte: $numSecondByte")

                                        val numSecondByteStr = numSecondByte.toString()
                                        val categoryNum: String
                                        val categoryDigits: String
                                        // The second byte encodes the result. A three-digit value
                                        // (100–255) gives "1" plus its middle digit, so 153 gives
                                        // "15". A smaller value gives "2" plus its first digit, so
                                        // 37 gives "23" and 7 gives "27".
                                        if (numSecondByteStr.length == 3) {
                                            categoryDigits = numSecondByteStr.substring(1, 2)
                                            categoryNum = "1"
                                        } else {
                                            categoryDigits = numSecondByteStr.substring(0, 1)
                                            categoryNum = "2"
                                        }
                                        Log.d("Callfilter", "Return data : $categoryNum$categoryDigits")
                                        result = "$categoryNum$categoryDigits"
                                        break
                                    }
                                    counter--
                                }
                            }
                            // No match leaves the result at "0". A read error inside the loop is
                            // reported to Crashlytics and also gives "0".
                            result
                        }catch (ex: Exception){
                                FirebaseCrashlytics.getInstance().recordException(ex)
                                Log.d("Callfilter", "Error while db is loading!")
                                "0"
                            }
                    } else {
                        throw InvalidObjectException("Invalid header!")
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.d("Callfilter", "Error while db is loading!")
                    "0"
            }
                localStream.close()
                // "0" means no match. Only a first character of "1" keeps priority "1"; anything
                // else becomes "5". The category digit goes third, so "15" gives type data "105",
                // "23" gives "203", and a one-digit version-1 value such as "5" gives "505".
                if (data != "0") {
                    var priority = data[0].toString()
                    if (priority != "1") {
                        priority = "5"
                    }
                    val typeData = data[0].toString() + "0" + data.padStart(2, '0')[1].toString()
                    callData = CallRecord(phoneNumber, "", "", priority, typeData,
                            "")
                }
            }
        }
        // The black and white lists are checked for every number that reaches this point, and a
        // match decides the response whatever the cache or file found.
        val numberLookup = NumberLookup(applicationContext)
        val result = numberLookup.lookup(phoneNumber, applicationContext, true)
        if (result.code > 0) {
            // Black list: a call outside the recent window takes the list name, type "1" and data
            // "1091", and gets both notifications. A repeat call only saves the record with
            // needToWrite 1. Either way the call is blocked.
            if (result.code == 1) { // Result is black list
                if (!isRecentCall(phoneNumber)) {
                    callData.name = result.name
                    callData.type = "1"
                    callData.typeData = "1091"
                    showBlockNotification(callData)
                    showAskNotification(callData, 0)
                } else {
                    showAskNotification(callData, 1)
                }
                respondWithNotice(callDetails, getString(R.string.sRecentBlackList), 1, result.name)
                respondToCall(callDetails, buildBlockResponse())
            } else { // Result is white list
                // White list mirrors this with type "5" and data "5091", with no block
                // notification and an allow response.
                if (!isRecentCall(phoneNumber)) {
                    callData.name = result.name
                    callData.type = "5"
                    callData.typeData = "5091"
                    showAskNotification(callData, 0)
                } else {
                    showAskNotification(callData, 1)
                }
                respondWithNotice(callDetails, getString(R.string.sRecentWhiteList), 5, result.name)
                respondToCall(callDetails, buildAllowResponse())
            }
        } else { //Result is empty and we shod apply additional settings to it
            // No list match, so the contact settings come first. expectContacts takes precedence
            // over ignoreContacts, and each acts only when READ_CONTACTS is granted; without it
            // the call is processed as if neither were set. hideContacts stops known contacts from
            // being recorded.
            val sharedPref = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val ignoreContacts = sharedPref?.getBoolean("ignoreContacts", false) ?: false
            val expectContacts = sharedPref?.getBoolean("expectContacts", false) ?: false
            val accountingForContacts = sharedPref?.getBoolean("hideContacts", false) ?: false
            var needToProcess = true
            // A known contact is logged through logCall as type "4" unless hideContacts is set.
            // Anyone else gets a notice, a type "2" log entry, a counter increment and a block
            // response.
            if (expectContacts) {
                val permissionCheck = ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    if (isContactKnown(applicationContext, callData.number)) {
                        if (!accountingForContacts) {
                            logCall(callData, 5)
                        }
                    } else {
                        val notify = NotificationHelper(applicationContext)
                        val msg = getString(R.string.sBlockAllExpectContacts)
                        notify.show(callData.number, msg)
                        logCall(callData, 1)
                        incrementBlockCounter()
                        respondToCall(callDetails, buildBlockResponse())
                    }
                    // Clearing needToProcess sends control to the final else branch, which
                    // responds with an allow.
                    needToProcess = false
                }
            } else if (ignoreContacts) {
                val permissionCheck = ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    //Check if this call from contact, then we not ask anything about they
                    if (isContactKnown(applicationContext, callData.number)) {
                        // Known contacts skip classification and are allowed. Unless hideContacts
                        // is set, they are saved as type "6" with data "6091", a type that
                        // showAskNotification records without notifying.
                        needToProcess = false
                        if (!accountingForContacts) {
                            callData.name = ""
                            callData.type = "6"
                            callData.typeData = "6091"
                            showAskNotification(callData, 0)
                        }
                    }
                }
            }

            // Final decision for the remaining calls: a record of type "1" is blocked and anything
            // else is allowed. A call outside the recent window also schedules the recheck job,
            // counts the block and posts notices. A repeat within 240 seconds only saves the
            // record with needToWrite 1 and responds.
            if (needToProcess) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and later this branch also requires the call to be incoming.
                    if (callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING) {
                        if (!isRecentCall(phoneNumber)) {
                            showAskNotification(callData, 0)
                            if (callData.type == "1") {
                                scheduleRecheckJob(phoneNumber)
                                incrementBlockCounter()
                                showBlockNotification(callData)
                                respondWithNotice(callDetails, getCategoryName(callData.typeData.takeLast(1)), 1, "")
                                respondToCall(callDetails, buildBlockResponse())
                            } else {
                                respondWithNotice(callDetails, getCategoryName(callData.typeData.takeLast(1)), 5, "")
                                respondToCall(callDetails, buildAllowResponse())
                            }
                        } else {
                            showAskNotification(callData, 1)
                            if (callData.type == "1") {
                                respondToCall(callDetails, buildBlockResponse())
                            } else {
                                // A repeated allowed call waits two seconds on this thread before
                                // the alert and the response are sent.
                                Thread.sleep(2000)
                                respondWithNotice(callDetails, getCategoryName(callData.typeData.takeLast(1)), 5, "")
                                respondToCall(callDetails, buildAllowResponse())
                            }
                        }
                    }
                } else { // Android versions lower than 10. Incoming call check is not allowed
                    // Before API 29 the direction cannot be read, so the same steps run without
                    // that check.
                    if (!isRecentCall(phoneNumber)) {
                        showAskNotification(callData, 0)
                        if (callData.type == "1") {
                            scheduleRecheckJob(phoneNumber)
                            incrementBlockCounter()
                            showBlockNotification(callData)
                            respondWithNotice(callDetails, getCategoryName(callData.typeData.takeLast(1)), 1, "")
                            respondToCall(callDetails, buildBlockResponse())
                        } else {
                            respondWithNotice(callDetails, getCategoryName(callData.typeData.takeLast(1)), 5, "")
                            respondToCall(callDetails, buildAllowResponse())
                        }
                    } else {
                        showAskNotification(callData, 1)
                        if (callData.type == "1") {
                            respondToCall(callDetails, buildBlockResponse())
                        } else {
                            Thread.sleep(2000)
                            respondWithNotice(callDetails, getCategoryName(callData.typeData.takeLast(1)), 5, "")
                            respondToCall(callDetails, buildAllowResponse())
                        }
                    }
                }
            } else { //Apply call settings
                // Reached for contacts matched by either contact setting and for every call
                // handled in the expectContacts branch.
                respondToCall(callDetails, buildAllowResponse())
            }
        }
    }

    /**
     * Returning false means onRebind is not called when a client binds again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.d("Callfilter", "ScreenService unbind")
        return false
    }
}
