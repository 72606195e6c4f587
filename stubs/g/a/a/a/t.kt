// Stand-in for the Play Billing client's buy intent call: answers billing unavailable.
package g.a.a.a

import android.os.Bundle
import com.android.billingclient.api.SkuDetails
import java.util.concurrent.Callable

class t(client: d_2, sku: SkuDetails, type: String) : Callable<Bundle> {
    override fun call() = Bundle().apply { putInt("RESPONSE_CODE", 3) }
}
