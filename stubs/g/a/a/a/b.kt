// Stand-in for the Play Billing client's AcknowledgePurchaseResponseListener.
package g.a.a.a

interface b {
    fun a(it: g_2)
}
