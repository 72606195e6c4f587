// Stand-in for the Play Billing client's acknowledge time-out: reports a timeout.
package g.a.a.a

class r(private val listener: b) : Runnable {
    override fun run() {
        listener.a(n.m)
    }
}
