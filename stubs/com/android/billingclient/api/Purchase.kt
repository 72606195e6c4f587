// Stand-in for the Play Billing client's Purchase: the parsed purchase JSON.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(json: String) {
    @JvmField val c = JSONObject(json)
}
