// Stand-in for the Navigation library (support-library era): finding the controller of a host from
// an activity or from any view inside the host.
package androidx.navigation

import android.app.Activity
import android.view.View

object Navigation {
    @JvmStatic
    fun findNavController(activity: Activity, viewId: Int): NavController =
        requireNotNull(activity.findViewById<View>(viewId)) { "No view with id $viewId" }.findNavController()
}

/** Walks up from this view to the host's container, which carries the controller as its tag. */
fun View.findNavController(): NavController {
    var view: View? = this
    while (view != null) {
        (view.tag as? NavController)?.let { return it }
        view = view.parent as? View
    }
    throw IllegalStateException("View $this is not inside a NavHostFragment")
}
