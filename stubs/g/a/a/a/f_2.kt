// Stand-in for the Play Billing client's BillingFlowParams.
package g.a.a.a

import com.android.billingclient.api.SkuDetails

class f_2 {
    @JvmField var a = false
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var d: String? = null
    @JvmField var e = 0
    @JvmField var f = ArrayList<SkuDetails>()
    @JvmField var g = false
}
