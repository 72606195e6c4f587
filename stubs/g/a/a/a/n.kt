// Stand-in for the Play Billing client's fixed BillingResults.
package g.a.a.a

object n {
    private fun code(c: Int) = g_2().also { it.a = c }

    /** Feature not supported. */
    @JvmField val b = code(-2)
    /** Billing unavailable. */
    @JvmField val c = code(3)
    /** Developer error. */
    @JvmField val d = code(5)
    @JvmField val f = code(5)
    @JvmField val g = code(-2)
    @JvmField val h = code(-2)
    @JvmField val i = code(5)
    /** OK. */
    @JvmField val k = code(0)
    /** Service disconnected. */
    @JvmField val l = code(-1)
    /** Service timeout. */
    @JvmField val m = code(-3)
    @JvmField val n = code(-2)
    @JvmField val o = code(-2)
}
