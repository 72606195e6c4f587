// Stand-in for the Play Billing client's buy intent call with extra params: answers billing unavailable.
package g.a.a.a

import android.os.Bundle
import com.android.billingclient.api.SkuDetails
import java.util.concurrent.Callable

class y(
    client: d_2,
    apiVersion: Int,
    sku: SkuDetails,
    type: String,
    params: f_2,
    extras: Bundle
) : Callable<Bundle> {
    override fun call() = Bundle().apply { putInt("RESPONSE_CODE", 3) }
}
