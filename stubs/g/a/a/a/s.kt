// Stand-in for the Play Billing client's acknowledge call: answers billing unavailable.
package g.a.a.a

import java.util.concurrent.Callable

class s(client: d_2, params: a, private val listener: b) : Callable<Any?> {
    override fun call(): Any? {
        listener.a(n.c)
        return null
    }
}
