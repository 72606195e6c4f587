/*
 * Connects a billing client to the Play Store billing service, looks up the callfilter_monthly
 * subscription, acknowledges purchases, saves their token and order id, and starts the purchase
 * screen. connectToBilling must run first, because it builds the d_2 client that the lateinit
 * billingClient holds and that every later cast to d_2 relies on. A successful connection sends a
 * subs query, and its results come back through the override a, which caches monthlySkuDetails.
 * launchBillingFlow turns a SkuDetails into a buy request and starts ProxyBillingActivity.
 * Purchases reported to the listener made in connectToBilling pass through handlePurchase and are
 * then written to the Settings preferences.
 */
package callfilter.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import g.a.a.a.b
import g.a.a.a.c_2
import g.a.a.a.d_2
import g.a.a.a.e_2
import g.a.a.a.f_2
import g.a.a.a.g_2
import g.a.a.a.h_2
import g.a.a.a.i_2
import g.a.a.a.m_2
import g.a.a.a.n
import g.a.a.a.o
import g.a.a.a.s
import g.a.a.a.r
import g.a.a.a.t
import g.a.a.a.u
import g.a.a.a.w
import g.a.a.a.y
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

class BillingManager(context: Context) : i_2 {

    /**
     * Every acknowledgement made by handlePurchase reports to this singleton, which only logs, so
     * acknowledgement outcomes never change any state in this class.
     */
    val acknowledgeListener: b = AcknowledgeListener
    /**
     * Only connectToBilling assigns this, and always to a d_2. Reading it before that call throws
     * UninitializedPropertyAccessException, which affects both handlePurchase and
     * launchBillingFlow.
     */
    lateinit var billingClient : c_2
    /**
     * Becomes 1 when the state listener gets a zero result code and returns to 0 when it reports a
     * disconnect; nothing else in this class changes it.
     */
    var connectionState = 0
    /**
     * Stays null until a SKU query response contains callfilter_monthly.
     */
    var monthlySkuDetails: SkuDetails? = null

    /**
     * Receives the SKU query result, either from the queued request in connectToBilling or from
     * the direct calls there when the client cannot send it. The result code is only logged, not
     * checked. Any entry whose a() equals callfilter_monthly is cached, and the last matching
     * entry wins. A null list, or a list without that id, keeps the earlier cached value instead
     * of clearing it.
     */
    override fun a(
        billingResult: g_2,
        skuDetailsList: List<SkuDetails>?
    ) {
        Log.d(TAG, "onSkuDetailsResponse called!")
        Log.d(
            TAG,
            "PurchasesUpdatedListener: $billingResult, $skuDetailsList"
        )
        if (skuDetailsList != null) {
            for (skuDetails in skuDetailsList) {
                if (skuDetails.a() == "callfilter_monthly") {
                    monthlySkuDetails = skuDetails
                }
            }
        }

    }

    fun connectToBilling(context: Context) {
        // Purchases are handled only when the result's a is zero and the list is non-null, so
        // failed or empty updates are dropped without any effect.
        val purchasesUpdatedListener =
            h_2 { billingResult, purchases ->
                if (billingResult.a == 0 && purchases != null) {
                    for (purchase in purchases) {
                        // Acknowledgement is requested before the purchase is saved. Its outcome
                        // only reaches AcknowledgeListener, so the saving below does not depend on
                        // it.
                        handlePurchase(purchase)
                        // Reads the token key and falls back to purchaseToken when token is
                        // absent. JSON holding only purchaseToken therefore yields that value, and
                        // with neither key optString returns an empty string.
                        val purchaseToken = purchase.c.optString(
                            "token",
                            purchase.c.optString("purchaseToken")
                        )
                        val orderId = purchase.c.optString("orderId")
                        Log.d(
                            TAG,
                            "Ready to send: $orderId"
                        )
                        // A new UpdateDownloader is made for each purchase, and only its context
                        // is used to reach the preferences.
                        val updateDownloader = UpdateDownloader(context)
                        val sharedPreferences: SharedPreferences? =
                            updateDownloader.context.getSharedPreferences("Settings", 0)
                        // isSubscribed, token and order are written to the Settings file with
                        // apply. With several purchases in one update, each overwrites the
                        // previous token and order, so the last purchase's values remain.
                        val editor = sharedPreferences?.edit()
                        editor?.putBoolean("isSubscribed", true)
                        editor?.putString("token", purchaseToken)
                        editor?.putString("order", orderId)
                        editor?.apply()
                        // The same token and order id are also handed to UpdateDownloader together
                        // with the constant 1.
                        updateDownloader.setSubscribedAndToken(
                            purchaseToken,
                            orderId,
                            1
                        )

                    }
                }
            }
        // The client is stored before setup starts because the state listener reads billingClient
        // on success, and that can happen synchronously inside this method.
        val newClient = d_2(
            null,
            true,
            context,
            purchasesUpdatedListener
        )
        billingClient = newClient
        val stateListener =
            object : e_2 {
                // A disconnect only resets connectionState; no reconnect is attempted here.
                override fun a() {
                    Log.d(TAG, "Billing service disconnected!")
                    connectionState = 0
                }

                // Handles connection outcomes, whether the setup branches below deliver them
                // directly or the m_2 object given to bindService delivers them later. Only a zero
                // a counts as connected; any other value is logged and leaves connectionState
                // unchanged.
                override fun b(billingResult: g_2) {
                    if (billingResult.a == 0) {
                        Log.d(
                            TAG,
                            "Billing connection OK: " + billingResult.a
                        )
                        connectionState = 1
                        // The query asks for the single subs id callfilter_monthly and passes on a
                        // copy of that list.
                        val skuList = ArrayList<String>()
                        skuList.add("callfilter_monthly")
                        Log.d(TAG, "querySkuDetails")
                        val itemType =
                            "subs"
                        Log.d(TAG, "querySkuDetailsAsync")
                        val skuList2: List<String> =
                            ArrayList(
                                skuList
                            )
                        val billingClient2 =
                            billingClient as d_2
                        // When a() is false, no request is made and n.l goes straight to this
                        // manager's SKU result handler.
                        if (!billingClient2.a()) {
                            this@BillingManager.a(
                                n.l,
                                null
                            )
                        } else if (TextUtils.isEmpty(itemType)) {
                            g.c.a.b.e.d.a.f(
                                "BillingClient",
                                "Please fix the input params. SKU type can't be empty."
                            )
                            this@BillingManager.a(
                                n.f,
                                null
                            )
                        } else {
                            val skuEntries = ArrayList<o>()
                            for (s in skuList2) {
                                if (TextUtils.isEmpty(
                                        s
                                    )
                                ) {
                                    throw IllegalArgumentException(
                                        "SKU must be set."
                                    )
                                }
                                skuEntries.add(o(s))
                            }
                            // The u request names this manager as its result target, so a
                            // successful query ends in the override a. When e returns null, the
                            // manager receives d() with a null list instead, which leaves
                            // monthlySkuDetails unchanged.
                            if (billingClient2.e(
                                    u(
                                        billingClient2,
                                        "subs",
                                        skuEntries,
                                        this@BillingManager
                                    ), 30000L,
                                    w(this@BillingManager),
                                    billingClient2.b()
                                ) == null
                            ) {
                                this@BillingManager.a(
                                    billingClient2.d(),
                                    null
                                )
                            }
                        }
                    } else Log.d(
                        TAG,
                        "Billing connection NOT OK: " + billingResult.a
                    )
                }

            }
        // The setup outcome is picked in this order: a() true, then a_4 equal to 1, then a_4 equal
        // to 3, and otherwise a fresh bind. The first three call the state listener at once with a
        // fixed result and do not bind.
        if (newClient.a()) {
            g.c.a.b.e.d.a.e("BillingClient", "Service connection is valid. No need to re-initialize.")
            stateListener.b(n.k)
        } else if (newClient.a_4 == 1) {
            g.c.a.b.e.d.a.f(
                "BillingClient",
                "Client is already in the process of connecting to billing service."
            )
            stateListener.b(n.d)
        } else if (newClient.a_4 == 3) {
            g.c.a.b.e.d.a.f(
                "BillingClient",
                "Client was already closed and can't be reused. Please create another instance."
            )
            stateListener.b(n.l)
        } else {
            // a_4 is 1 while the bind is attempted and returns to 0 below if the bind does not
            // succeed.
            newClient.a_4 = 1
            val broadcastManager = newClient.d
            val receiverHolder = broadcastManager.b
            val receiverContext = broadcastManager.a
            val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
            // The receiverHolder.b flag stops the PURCHASES_UPDATED receiver from being registered
            // twice through the same holder.
            if (!receiverHolder.b) {
                receiverContext.registerReceiver(receiverHolder.c.b, filter)
                receiverHolder.b = true
            }
            g.c.a.b.e.d.a.e("BillingClient", "Starting in-app billing setup.")
            // The m_2 object holds the state listener and is the connection passed to bindService,
            // so a bound service reports back through stateListener.b.
            newClient.g_3 = m_2(newClient, stateListener)
            // Bind to the Play Store billing service
            val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
            intent.setPackage("com.android.vending")
            // Only the first service returned is considered. It must belong to com.android.vending
            // and have a class name, and an explicit component is set on a copy of the intent
            // before binding.
            val services = newClient.e.packageManager.queryIntentServices(intent, 0)
            if (services != null && !services.isEmpty()) {
                val serviceInfo = services[0].serviceInfo
                if (serviceInfo != null) {
                    val packageName = serviceInfo.packageName
                    val name = serviceInfo.name
                    if ("com.android.vending" == packageName && name != null) {
                        val component = ComponentName(packageName, name)
                        val bindIntent = Intent(intent)
                        bindIntent.component = component
                        bindIntent.putExtra("playBillingLibraryVersion", newClient.b)
                        // A successful bind returns at once, and the connection result arrives
                        // later through g_3. A refused bind logs a message and falls through to
                        // the unavailable path.
                        if (newClient.e.bindService(bindIntent, newClient.g_3, 1)) {
                            g.c.a.b.e.d.a.e("BillingClient", "Service was bonded successfully.")
                            return
                        }
                        g.c.a.b.e.d.a.f("BillingClient", "Connection to Billing service is blocked.")
                    } else {
                        g.c.a.b.e.d.a.f("BillingClient", "The device doesn't have valid Play Store.")
                    }
                }
            }
            // Reached when no service is found, when the first match is unusable, or when the bind
            // is refused. The client goes back to a_4 0 and the listener receives n.c
            // synchronously.
            newClient.a_4 = 0
            g.c.a.b.e.d.a.e("BillingClient", "Billing service unavailable on device.")
            stateListener.b(n.c)
        }
    }

    /**
     * Asks the client to acknowledge one purchase and sends every outcome to acknowledgeListener.
     * The checks run in order: a() false gives n.l, an empty token gives n.i, k false gives n.b,
     * and a null return from e gives d(). Otherwise the s request is queued alongside r(listener).
     * For example, purchase JSON with neither token nor purchaseToken gives an empty token, so
     * with a() true the listener receives n.i and nothing is sent.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.d(TAG, "Purchas OK")

        val purchaseToken = purchase.c.optString(
            "token",
            purchase.c.optString("purchaseToken")
        )
            ?: throw IllegalArgumentException("Purchase token must be set")
        val acknowledgeParams = g.a.a.a.a()
        acknowledgeParams.a = purchaseToken
        val billingClient2 = billingClient as d_2
        val listener = acknowledgeListener
        if (!billingClient2.a()) {
            listener.a(n.l)
        } else if (TextUtils.isEmpty(acknowledgeParams.a)) {
            g.c.a.b.e.d.a.f("BillingClient", "Please provide a valid purchase token.")
            listener.a(n.i)
        } else if (!billingClient2.k) {
            listener.a(n.b)
        } else if (billingClient2.e(
                s(billingClient2, acknowledgeParams, listener),
                30000L,
                r(listener),
                billingClient2.b()
            ) == null
        ) {
            listener.a(billingClient2.d())
        }
    }

    /**
     * Builds and starts a purchase for one SkuDetails and returns the a of the resulting code.
     * Failures do not throw; the chosen code is passed to billingClient.c and its a is returned.
     * The method returns once the purchase screen has been started, so the purchase itself is not
     * reported through this value.
     */
    fun launchBillingFlow(skuDetails: SkuDetails, activity: Activity): Int {
        val params = ArrayList<SkuDetails>()
        params.add(skuDetails)
        if (params.isEmpty()) {
            throw IllegalArgumentException("SkuDetails must be provided.")
        }
        for (i in 0 until params.size) {
            if (params[i] == null) {
                throw IllegalArgumentException("SKU cannot be null.")
            }
        }
        if (params.size > 1) {
            val skuDetails = params[0]
            val type = skuDetails.b()
            for (i2 in 0 until params.size) {
                val skuDetails2 = params[i2]
                if (!type.equals(
                        "play_pass_subs"
                    ) && !skuDetails2.b()
                        .equals("play_pass_subs") && !type.equals(
                        skuDetails2.b()
                    )
                ) {
                    throw IllegalArgumentException(
                        "SKUs should have the same type."
                    )
                }
            }
            val skuDetailsList2 = skuDetails.c()
            for (i3 in 0 until params.size) {
                val skuDetails3 = params[i3]
                if (!type.equals(
                        "play_pass_subs"
                    ) && !skuDetails3.b()
                        .equals("play_pass_subs") && !skuDetailsList2.equals(
                        skuDetails3.c()
                    )
                ) {
                    throw IllegalArgumentException(
                        "All SKUs must have the same package name."
                    )
                }
            }
        }
        // The builder's a is true when the first SKU's c() is non-empty. Every other option is
        // fixed to null, zero or false, and f holds the SKU list.
        val newBuilder =
            f_2()
        newBuilder.a = !params[0].c().isEmpty()
        newBuilder.b = null
        newBuilder.d = null
        newBuilder.c = null
        newBuilder.e = 0
        newBuilder.f = params
        newBuilder.g = false
        var responseCode: g_2
        val billingClient: d_2 =
            this.billingClient as d_2
        // The loop body runs only once. Every branch sets responseCode and leaves with
        // break@loop0, so the loop acts as a block with several exits, and each failure is first
        // passed to billingClient.c.
        loop0@ while (true) {
            if (!billingClient.a()) {
                responseCode =
                    n.l
                billingClient.c(responseCode)
                break@loop0
            } else {
                var skuType = ""
                val selectedSkus = ArrayList<SkuDetails>()
                selectedSkus.addAll(newBuilder.f)
                val firstSku: SkuDetails = selectedSkus[0]
                val type2: String = firstSku.b()
                // A subs SKU needs the client's h flag; without it the result is n.n.
                if (type2 == "subs" && !billingClient.h) {
                    g.c.a.b.e.d.a.f(
                        "BillingClient",
                        "Current client doesn't support subscriptions."
                    )
                    responseCode =
                        n.n
                    billingClient.c(responseCode)
                    break@loop0
                } else {
                    val containsList: Boolean =
                        newBuilder.d != null
                    val containsSkuDetailsNum: Boolean =
                        newBuilder.e != 0
                    val beReal: Boolean =
                        false || newBuilder.b != null || containsList || containsSkuDetailsNum
                    val isVr: Boolean =
                        newBuilder.g
                    // With b and d null, e zero and g false set on the builder, containsAccId
                    // reduces to newBuilder.a. For example, a SKU whose c() is non-empty makes it
                    // true, and a client whose j is false then ends with n.g.
                    val containsAccId: Boolean = beReal || isVr || newBuilder.a
                    if (containsAccId && !billingClient.j) {
                        g.c.a.b.e.d.a.f(
                            "BillingClient",
                            "Current client doesn't support extra params for buy intent."
                        )
                        responseCode =
                            n.g
                        billingClient.c(responseCode)
                        break@loop0
                    } else if (selectedSkus.size > 1 && !billingClient.o) {
                        g.c.a.b.e.d.a.f(
                            "BillingClient",
                            "Current client doesn't support multi-item purchases."
                        )
                        responseCode =
                            n.o
                        billingClient.c(responseCode)
                        break@loop0
                    } else {
                        // Joins each SKU's toString with comma separators. The result, held in
                        // skuType, is used only in log messages.
                        var i = 0
                        while (i < selectedSkus.size) {
                            val skuDetailsList: String = selectedSkus[i].toString()
                            skuType += skuDetailsList
                            if (i < selectedSkus.size - 1) {
                                skuType += ", "
                            }
                            i++
                        }
                        g.c.a.b.e.d.a.e(
                            "BillingClient",
                            "Constructing buy intent for " + skuType + ", item type: " + type2
                        )
                        val future: Future<*>?
                        if (billingClient.j) {
                            val supportsApi9: Boolean =
                                billingClient.k
                            val pendingPurchasesEnabled: Boolean =
                                billingClient.p
                            val bundle = Bundle()
                            bundle.putString(
                                "playBillingLibraryVersion",
                                billingClient.b
                            )
                            val prorationMode: Int = newBuilder.e
                            if (prorationMode != 0) {
                                bundle.putInt(
                                    "prorationMode",
                                    prorationMode
                                )
                            }
                            if (!TextUtils.isEmpty(newBuilder.b)) {
                                bundle.putString(
                                    "accountId",
                                    newBuilder.b
                                )
                            }
                            if (!TextUtils.isEmpty(newBuilder.d)) {
                                bundle.putString(
                                    "obfuscatedProfileId",
                                    newBuilder.d
                                )
                            }
                            if (newBuilder.g) {
                                bundle.putBoolean("vr", true)
                            }
                            if (!TextUtils.isEmpty(
                                    null
                                )
                            ) {
                                bundle.putStringArrayList(
                                    "skusToReplace",
                                    ArrayList(
                                        Arrays.asList<String?>(null)
                                    )
                                )
                            }
                            if (!TextUtils.isEmpty(
                                    newBuilder.c
                                )
                            ) {
                                bundle.putString(
                                    "oldSkuPurchaseToken",
                                    newBuilder.c
                                )
                            }
                            if (!TextUtils.isEmpty(
                                    null
                                )
                            ) {
                                bundle.putString("oldSkuPurchaseId", null)
                            }
                            if (!TextUtils.isEmpty(
                                    null
                                )
                            ) {
                                bundle.putString("paymentsPurchaseParams", null)
                            }
                            // Pending purchases are flagged only when both k and p are true.
                            if (supportsApi9 && pendingPurchasesEnabled) {
                                bundle.putBoolean(
                                    "enablePendingPurchases",
                                    true
                                )
                            }
                            val offerIdListKey = "SKU_OFFER_ID_LIST"
                            val skuDetailsTokens = ArrayList<String>()
                            val offerIdTokens = ArrayList<String>()
                            val offerIds = ArrayList<String>()
                            val offerTypes = ArrayList<Int>()
                            val serializedDocids = ArrayList<String>()
                            var hasOfferIdTokens = false
                            var hasOfferIds = false
                            var hasOfferTypes = false
                            var hasSerializedDocids = false
                            // Each offer list gets one entry per SKU, empty or zero when the value
                            // is missing, so positions match selectedSkus. A list is sent only if
                            // at least one of its entries is non-empty or non-zero. For example,
                            // two SKUs with offer ids empty and abc set hasOfferIds to true and
                            // send both entries. skuDetailsTokens, by contrast, keeps only the
                            // non-empty tokens.
                            for (index in 0 until selectedSkus.size) {
                                val skuDetails: SkuDetails = selectedSkus[index]
                                if (!skuDetails.b.optString("skuDetailsToken")
                                        .isEmpty()
                                ) {
                                    skuDetailsTokens.add(skuDetails.b.optString("skuDetailsToken"))
                                }
                                var offerIdToken = ""
                                try {
                                    // The offer id token comes from a JSON parse of skuDetails.a
                                    // rather than from skuDetails.b.
                                    offerIdToken = JSONObject(skuDetails.a).optString("offer_id_token")
                                } catch (e: JSONException) {
                                    // unparsable original JSON leaves the token empty
                                }
                                val offerId: String = skuDetails.b.optString("offer_id")
                                val offerType: Int = skuDetails.b.optInt("offer_type")
                                val serializedDocid: String = skuDetails.b.optString("serializedDocid")
                                offerIdTokens.add(offerIdToken)
                                hasOfferIdTokens = hasOfferIdTokens or !TextUtils.isEmpty(offerIdToken)
                                offerIds.add(offerId)
                                hasOfferIds = hasOfferIds or !TextUtils.isEmpty(offerId)
                                offerTypes.add(offerType)
                                hasOfferTypes = hasOfferTypes or (offerType != 0)
                                hasSerializedDocids = hasSerializedDocids or !TextUtils.isEmpty(serializedDocid)
                                serializedDocids.add(serializedDocid)
                            }
                            if (!skuDetailsTokens.isEmpty()) {
                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                            }
                            // Offer id tokens need the client's m flag; without it the flow stops
                            // with n.h before the rest of the bundle is built.
                            if (hasOfferIdTokens) {
                                if (!billingClient.m) {
                                    responseCode =
                                        n.h
                                    billingClient.c(responseCode)
                                    break@loop0
                                }
                                bundle.putStringArrayList(
                                    "SKU_OFFER_ID_TOKEN_LIST",
                                    offerIdTokens
                                )
                            }
                            if (hasOfferIds) {
                                bundle.putStringArrayList(offerIdListKey, offerIds)
                            }
                            if (hasOfferTypes) {
                                bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes)
                            }
                            if (hasSerializedDocids) {
                                bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids)
                            }
                            // Whether the first SKU has a non-empty c() also decides which
                            // apiVersion is chosen below.
                            val hasSkuPackageName: Boolean
                            if (!TextUtils.isEmpty(
                                    firstSku.c()
                                )
                            ) {
                                bundle.putString(
                                    "skuPackageName",
                                    firstSku.c()
                                )
                                hasSkuPackageName = true
                            } else {
                                hasSkuPackageName = false
                            }
                            if (!TextUtils.isEmpty(
                                    null
                                )
                            ) {
                                bundle.putString("accountName", null)
                            }
                            if (selectedSkus.size > 1) {
                                val additionalSkus =
                                    ArrayList<String>(selectedSkus.size - 1)
                                val additionalSkuTypes = ArrayList<String>(selectedSkus.size - 1)
                                for (index in 1 until selectedSkus.size) {
                                    val skuDetails4: SkuDetails = selectedSkus[index]
                                    additionalSkus.add(skuDetails4.a())
                                    additionalSkuTypes.add(skuDetails4.b())
                                }
                                bundle.putStringArrayList("additionalSkus", additionalSkus)
                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                            }
                            // A PROXY_PACKAGE extra on the launching activity's intent is
                            // forwarded together with that package's versionName. If the package
                            // manager does not know the package, the fixed text package not found
                            // is sent instead.
                            if (!TextUtils.isEmpty(
                                    activity.intent.getStringExtra(
                                        "PROXY_PACKAGE"
                                    )
                                )
                            ) {
                                val stringExtra: String? =
                                    activity.intent.getStringExtra("PROXY_PACKAGE")
                                bundle.putString(
                                    "proxyPackage",
                                    stringExtra
                                )
                                try {
                                    bundle.putString(
                                        "proxyPackageVersion",
                                        billingClient.e.packageManager.getPackageInfo(
                                            stringExtra!!, 0
                                        ).versionName
                                    )
                                } catch (e: PackageManager.NameNotFoundException) {
                                    bundle.putString(
                                        "proxyPackageVersion",
                                        "package not found"
                                    )
                                }
                            }
                            // API version of the buy intent request
                            val apiVersion: Int = if (billingClient.n_2 && hasSkuPackageName) {
                                // The first match wins: n_2 with a package name gives 15, else k
                                // gives 9, else the builder's g gives 7, else 6. For example, with
                                // n_2 true but an empty first c(), 15 is skipped, and k true then
                                // gives 9.
                                15
                            } else {
                                if (billingClient.k) {
                                    9
                                } else {
                                    if (newBuilder.g) {
                                        7
                                    } else {
                                        6
                                    }
                                }
                            }
                            // Both request kinds go to e with billingClient.c as the last
                            // argument, and the returned future is awaited below.
                            future = billingClient.e(
                                y(
                                    billingClient,
                                    apiVersion,
                                    firstSku,
                                    type2,
                                    newBuilder,
                                    bundle
                                ), 5000L,
                                null,
                                billingClient.c
                            )
                        } else {
                            future = billingClient.e(
                                t(
                                    billingClient,
                                    firstSku,
                                    type2
                                ), 5000L,
                                null,
                                billingClient.c
                            )
                        }
                        // get waits at most 5000 ms. A timeout or cancellation ends with n.m. Any
                        // other exception ends with n.l, including the one thrown when a null
                        // future or bundle reaches !!.
                        try {
                            val buyBundle: Bundle? =
                                future!!.get(
                                    5000L, TimeUnit.MILLISECONDS
                                ) as Bundle?
                            val errorCode: Int =
                                g.c.a.b.e.d.a.a(
                                    buyBundle,
                                    "BillingClient"
                                )
                            g.c.a.b.e.d.a.d(
                                buyBundle,
                                "BillingClient"
                            )
                            // A non-zero value from a(buyBundle, ...) is copied into a new g_2 and
                            // becomes the result code itself.
                            if (errorCode != 0) {
                                g.c.a.b.e.d.a.f(
                                    "BillingClient", "Unable to buy item, Error response code: " + errorCode
                                )
                                responseCode = g_2()
                                responseCode.a = errorCode
                                billingClient.c(responseCode)
                                break@loop0
                            }
                            // The PendingIntent stored under BUY_INTENT is handed to
                            // ProxyBillingActivity, which the caller's activity starts. Reaching
                            // this point gives n.k.
                            val intent = Intent(activity, ProxyBillingActivity::class.java)
                            intent.putExtra(
                                "BUY_INTENT",
                                buyBundle!!.getParcelable<PendingIntent>("BUY_INTENT")
                            )
                            activity.startActivity(intent)
                        } catch (e: TimeoutException) {
                            g.c.a.b.e.d.a.f(
                                "BillingClient",
                                "Time out while launching billing flow: ; for sku: " + skuType + "; try to reconnect"
                            )
                            responseCode = n.m
                            billingClient.c(responseCode)
                            break@loop0
                        } catch (e: CancellationException) {
                            g.c.a.b.e.d.a.f(
                                "BillingClient",
                                "Time out while launching billing flow: ; for sku: " + skuType + "; try to reconnect"
                            )
                            responseCode = n.m
                            billingClient.c(responseCode)
                            break@loop0
                        } catch (e: Exception) {
                            g.c.a.b.e.d.a.f(
                                "BillingClient",
                                "Exception while launching billing flow: ; for sku: " + skuType + "; try to reconnect"
                            )
                            responseCode = n.l
                            billingClient.c(responseCode)
                            break@loop0
                        }
                        responseCode =
                            n.k
                        break@loop0
                    }
                }
            }
        }
        // Success and failure paths alike return the a field of responseCode.
        val returnCode = responseCode.a
        Log.d(TAG, "startFlow: $returnCode")
        return returnCode
    }

    companion object {
        private const val TAG = "Callfilter"
        var instance: BillingManager? = null
    }
}
