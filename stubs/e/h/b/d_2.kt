// Stand-in for androidx ContextCompat under its obfuscated name: the permission check.
package e.h.b

import android.content.Context
import androidx.core.content.ContextCompat

object d_2 {
    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for [permission]. */
    fun f(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)
}
