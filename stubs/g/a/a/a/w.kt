// Stand-in for the Play Billing client's SKU details query time-out: reports a timeout.
package g.a.a.a

class w(private val listener: i_2) : Runnable {
    override fun run() {
        listener.a(n.m, null)
    }
}
