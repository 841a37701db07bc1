package it.solravia.waiter

import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import it.solravia.waiter.AppHarness.dialog
import it.solravia.waiter.AppHarness.frames
import it.solravia.waiter.AppHarness.tap
import it.solravia.waiter.AppHarness.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 18: Back and Up close the drawer, collapse the order panel, ask before leaving the app, the session or an order. */
class BackTest : AppTest() {
    private fun MainActivity.at() = resources.getResourceEntryName(navController!!.currentDestination!!.id)
    private fun MainActivity.back() { onBackPressed(); frames(this, 500) }
    private fun MainActivity.up() { shadowOf(this).clickMenuItem(android.R.id.home); frames(this, 500) }
    private fun asked() = dialog()?.let { texts(it.window!!.decorView).first() }
    private fun MainActivity.answer(button: String) { tap(dialog()!!.window!!.decorView, button); frames(this, 500) }

    @Test
    fun roomsAndLoginAskBeforeLeaving() {
        val activity = loginWithPin()
        activity.up()
        assertEquals("Disconnettersi?", asked())
        activity.answer("Annulla")
        assertEquals("roomsFragment", activity.at())
        activity.back()
        activity.answer("OK")
        assertEquals("loginFragment", activity.at())

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.back()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(asked())

        activity.back()
        assertEquals("Uscire?", asked())
        activity.answer("Annulla")
        assertFalse(activity.isFinishing)
        activity.back()
        activity.answer("OK")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun productsCollapseThePanelThenAskBeforeDroppingTheOrder() {
        val activity = loginWithPin()
        openProducts(activity)
        activity.back() // nothing ordered: straight back to the room
        assertNull(asked())
        assertEquals("roomFragment", activity.at())

        activity.findViewById<View>(R.id.room_btn_ordina).performClick()
        waitFor { AppHarness.find(activity.window.decorView, "Acqua naturale") != null }
        plus(activity, "Acqua naturale")
        plus(activity, "Caffè")
        frames(activity, 500)
        activity.findViewById<View>(R.id.products_dragview_header).performClick()
        frames(activity, 1000)
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.panelState)
        activity.back()
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
        assertNull(asked())

        tap(activity.window.decorView, "Pizze")
        waitFor { AppHarness.find(activity.window.decorView, "Pizza Margherita") != null }
        activity.up() // a folder is not the first products screen
        assertNull(asked())
        assertTrue(AppHarness.find(activity.window.decorView, "Antipasti") != null)

        activity.up()
        assertEquals("Abbandonare l'ordine?", asked())
        activity.answer("Annulla")
        assertEquals("productsFragment", activity.at())
        activity.back()
        activity.answer("OK")
        assertEquals("roomFragment", activity.at())
        activity.back()
        assertEquals("roomsFragment", activity.at())
    }
}
