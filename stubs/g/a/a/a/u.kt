// Stand-in for the Play Billing client's SKU details query call: answers billing unavailable.
package g.a.a.a

import java.util.concurrent.Callable

class u(client: d_2, type: String, skus: List<o>, private val listener: i_2) : Callable<Any?> {
    override fun call(): Any? {
        listener.a(n.c, null)
        return null
    }
}
