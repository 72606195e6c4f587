// Stand-in for the Play Billing client's AcknowledgePurchaseParams: the purchase token.
package g.a.a.a

class a {
    @JvmField var a: String? = null
}
