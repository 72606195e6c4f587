// Stand-in for the Play Billing client's SkuDetailsResponseListener.
package g.a.a.a

import com.android.billingclient.api.SkuDetails

interface i_2 {
    fun a(billingResult: g_2, skuDetailsList: List<SkuDetails>?)
}
