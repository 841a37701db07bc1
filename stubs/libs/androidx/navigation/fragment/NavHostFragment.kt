// Stand-in for the Navigation library (support-library era): the host fragment declared in a layout
// with app:navGraph and app:defaultNavHost. Destinations are child fragments in its own container.
package androidx.navigation.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.navigation.NavController

class NavHostFragment : Fragment() {
    private var graphId = 0
    private var defaultNavHost = false
    private lateinit var navController: NavController

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        for (i in 0 until attrs.attributeCount) {
            when (attrs.getAttributeName(i)) {
                "navGraph" -> graphId = attrs.getAttributeResourceValue(i, 0)
                "defaultNavHost" -> defaultNavHost = attrs.getAttributeBooleanValue(i, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the library, which restores the controller's saved state, this rebuilds the stack
        // only from the names in the child back stack.
        navController = NavController(requireContext(), childFragmentManager, id, graphId)
        if (savedInstanceState == null) navController.showStartDestination()
        // As primary navigation fragment, the activity's Back pops this host's child back stack first.
        if (defaultNavHost) requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            id = this@NavHostFragment.id
            tag = navController
        }
}
