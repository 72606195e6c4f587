/*
 * Fragment whose only behaviour is inflating fragment_first2. The view is not attached to the
 * container because the fragment manager adds it, and the empty overrides add nothing.
 */
package callfilter.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class First2Fragment : Fragment()
{

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {

    }

    override fun onDetach() {
        super.onDetach()
    }
}
