// Stand-in for the Play Billing client's ServiceConnection to the store's billing service.
package g.a.a.a

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class m_2(private val client: d_2, private val listener: e_2) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        client.a_4 = 2
        listener.b(n.k)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        client.a_4 = 0
        listener.a()
    }
}
