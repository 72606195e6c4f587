// Stand-in for the Play Billing client's BillingClientStateListener.
package g.a.a.a

interface e_2 {
    /** Service disconnected. */
    fun a()

    /** Setup finished with [billingResult]. */
    fun b(billingResult: g_2)
}
