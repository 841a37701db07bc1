/*
 * Drives MainActivity through Robolectric to check what Back and Up do on each screen: close an
 * open drawer, collapse an expanded order panel, step out of a product folder, and otherwise raise
 * a confirmation dialog before leaving. Small extensions press the key, then run 500 ms of frames
 * so animations and dialogs settle before the next assertion. Each test keeps one activity and
 * walks it from screen to screen, so every step starts where the previous one left off.
 */
package it.solravia.waiter

import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import it.solravia.waiter.AppHarness.dialogTexts
import it.solravia.waiter.AppHarness.frames
import it.solravia.waiter.AppHarness.press
import it.solravia.waiter.AppHarness.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 18: Back and Up close the drawer, collapse the order panel, ask before leaving the app, the session or an order. */
class BackTest : AppTest() {
    private fun MainActivity.back() { onBackPressed(); frames(this, 500) }
    private fun MainActivity.up() { shadowOf(this).clickMenuItem(android.R.id.home); frames(this, 500) }
    /**
     * Null means no dialog is open, which the tests use to prove a step was taken without asking.
     */
    private fun asked() = dialogTexts().firstOrNull()
    private fun MainActivity.answer(button: String) { press(button); frames(this, 500) }

    /** Up asks [question]: Annulla stays on [screen]; Back asks again and OK leaves for [to]. */
    private fun MainActivity.upAsksBeforeLeaving(question: String, screen: String, to: String) {
        up()
        assertEquals(question, asked())
        answer("Annulla")
        assertEquals(screen, at())
        // The second try uses Back, so Up and Back are shown to raise the same question.
        back()
        answer("OK")
        assertEquals(to, at())
    }

    @Test
    fun roomsAndLoginAskBeforeLeaving() {
        val activity = loginWithPin()
        activity.upAsksBeforeLeaving("Disconnettersi?", "roomsFragment", "loginFragment")

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation so it is already open when Back is pressed.
        drawer.openDrawer(GravityCompat.START, false)
        activity.back()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(asked())

        // With the drawer closed on the login screen, Back asks before finishing the activity.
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
        val activity = openProducts()
        activity.back() // nothing ordered: straight back to the room
        assertNull(asked())
        assertEquals("roomFragment", activity.at())

        ordina(activity)
        plus(activity, "Acqua naturale")
        plus(activity, "Caffè")
        frames(activity, 500)
        // Two items are in the order, so the header expands the panel; the longer run of frames
        // lets the slide end before its state is read.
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

        activity.upAsksBeforeLeaving("Abbandonare l'ordine?", "productsFragment", "roomFragment")
        activity.back()
        assertEquals("roomsFragment", activity.at())
    }
}
