// Stand-in for the Play Billing client's SKU entry of a details query.
package g.a.a.a

class o(@JvmField val a: String)
