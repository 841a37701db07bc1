/*
 * Checks the first start. Before any activity exists, the application's setup has already stored
 * idnegozio "1" and initialised Fresco. The launched activity then settles on the login fragment,
 * with the login title and a visible settings item. A second test logs in with a PIN and waits
 * until the settings item is hidden.
 */
package it.solravia.waiter

import android.support.v7.widget.Toolbar
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import it.solravia.waiter.helper.StateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Job 1: DataManager seeds the preferences and starts Fresco; MainActivity shows the login screen. */
class StartTest : AppTest() {
    @Test
    fun startsOnTheLoginScreenWithSettingsInItsMenu() {
        val prefs = StateManager.GetSharedPrefs(RuntimeEnvironment.getApplication())
        assertEquals("1", prefs.getString("idnegozio", null))
        assertTrue(Fresco.hasBeenInitialized())

        val activity = launch()
        waitFor { activity.findViewById<View>(R.id.login_view).visibility == View.VISIBLE }
        assertEquals("loginFragment", activity.at())
        assertEquals(activity.getString(R.string.title_login), activity.supportActionBar!!.title)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.findItem(R.id.action_settings).isVisible)
    }

    @Test
    fun settingsItemIsHiddenPastTheLogin() {
        val activity = loginWithPin()
        // findItem can return null before the menu is built. Then null == false is false, so the
        // wait goes on instead of throwing, and it only ends once the item exists and is hidden.
        waitFor { activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_settings)?.isVisible == false }
    }
}
