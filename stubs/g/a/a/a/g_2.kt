// Stand-in for the Play Billing client's BillingResult: the response code.
package g.a.a.a

class g_2 {
    @JvmField var a = 0

    override fun toString() = "BillingResult: $a"
}
