// Stand-in for the Play Billing client's ProxyBillingActivity: no store, so it only closes.
package com.android.billingclient.api

import android.app.Activity
import android.os.Bundle

class ProxyBillingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
