// Stand-in for the Play Billing client's BillingClient type.
package g.a.a.a

abstract class c_2
