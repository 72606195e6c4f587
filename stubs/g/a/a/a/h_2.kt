// Stand-in for the Play Billing client's PurchasesUpdatedListener.
package g.a.a.a

import com.android.billingclient.api.Purchase

fun interface h_2 {
    fun a(result: g_2, purchases: List<Purchase>?)
}
