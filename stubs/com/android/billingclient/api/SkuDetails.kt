// Stand-in for the Play Billing client's SkuDetails: the original and the parsed JSON.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(json: String) {
    /** Original JSON text. */
    @JvmField val a: String = json
    @JvmField val b = JSONObject(json)

    /** Product id. */
    fun a(): String = b.optString("productId")

    /** Type ("subs" or "inapp"). */
    fun b(): String = b.optString("type")

    /** Package name. */
    fun c(): String = b.optString("packageName")

    override fun toString() = "SkuDetails: $a"
}
