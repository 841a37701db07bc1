// Stand-in for the Navigation library (support-library era): ties the action bar to a controller,
// showing the destination's label as title and the Up arrow away from the start destination.
package androidx.navigation.ui

import android.support.v7.app.AppCompatActivity
import androidx.navigation.NavController

object NavigationUI {
    @JvmStatic
    fun setupActionBarWithNavController(activity: AppCompatActivity, navController: NavController) {
        navController.addOnDestinationChangedListener { destination, isStart ->
            activity.supportActionBar?.apply {
                destination.label?.let { title = it }
                setDisplayHomeAsUpEnabled(!isStart)
            }
        }
    }
}
