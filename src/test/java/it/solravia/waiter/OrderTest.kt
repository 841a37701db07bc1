/*
 * Drives the products screen of MainActivity through the AppHarness helpers and checks both the
 * order panel and what reaches the server. OrderScreenTest gives every test the shared steps: tab
 * expands the sliding panel and picks a pager page, expandAll opens every group down to the nested
 * variant lists, line and note act on single order rows, and confirm or refusedConfirm send the
 * order. Each test must first set activity by opening a screen, since the helpers read it. righe
 * and summary then read the first reservation on the server, so the order checked is the one the
 * server stored.
 */
package it.solravia.waiter

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import it.solravia.waiter.AppHarness.dialog
import it.solravia.waiter.AppHarness.dialogTexts
import it.solravia.waiter.AppHarness.errorDialog
import it.solravia.waiter.AppHarness.find
import it.solravia.waiter.AppHarness.idle
import it.solravia.waiter.AppHarness.press
import it.solravia.waiter.AppHarness.row
import it.solravia.waiter.AppHarness.tap
import it.solravia.waiter.AppHarness.tapIn
import it.solravia.waiter.AppHarness.views
import it.solravia.waiter.adapters.OrderAdapter
import it.solravia.waiter.adapters.ProductsPagerAdapter
import it.solravia.waiter.fragments.ProductsFragment
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.SecondLevelExpandableListView
import it.solravia.waiter.helper.StateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The products screen as a waiter reaches it, and the order tabs of its sliding panel (a tall screen shows every row). */
@Config(qualifiers = "w411dp-h2000dp")
abstract class OrderScreenTest : AppTest() {
    /**
     * Set by each test from openProducts, loginWithPin or launch before any helper runs; screen
     * and tab read it, so using them before the assignment throws.
     */
    lateinit var activity: MainActivity
    val screen: View get() = activity.window.decorView

    /** The shown texts under the view, joined by "|". */
    fun texts(v: View) = AppHarness.texts(v).joinToString("|")

    /**
     * Climbs parent by parent until it reaches the view with the id, as when going from a
     * variant's text up to its variant row. With no such ancestor, the cast throws once the climb
     * passes the top view, so the id must lie above v.
     */
    fun ancestor(v: View, id: Int): View = if (v.id == id) v else ancestor(v.parent as View, id)

    /** The popup on screen, once it has loaded (shows its OK). */
    fun popup(): View { waitFor { "OK" in dialogTexts() }; return dialog()!!.window!!.decorView }

    /** Expands the panel and returns tab 0 (previous order) or 1 (current order). */
    fun tab(page: Int): View {
        // The panel is expanded so that the tab's rows are shown and can be found by views and
        // texts.
        activity.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout).panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        val pager = activity.findViewById<ViewPager>(R.id.products_dragview_viewpager)
        pager.currentItem = page
        // The idle lets the pager create and lay out the page's fragment; without it,
        // getItem(page).view may still be null and the !! would throw.
        idle()
        return (pager.adapter as ProductsPagerAdapter).getItem(page).view!!
    }

    /**
     * Opens every group of every expandable list in the tab, then idles and checks again. Opening
     * a group can add new nested expandable lists (getChildView returns one, as
     * nestedOrderVariantsAreListed shows), and their groups start closed. The recursion repeats
     * until no list has a closed group, so a line with variants ends with its group and its
     * variant rows open.
     */
    fun expandAll(tab: View) {
        for (lv in views(tab).filterIsInstance<ExpandableListView>())
            for (g in 0 until lv.expandableListAdapter.groupCount) if (!lv.isGroupExpanded(g)) lv.expandGroup(g)
        idle()
        if (views(tab).filterIsInstance<ExpandableListView>().any { lv -> (0 until lv.expandableListAdapter.groupCount).any { !lv.isGroupExpanded(it) } }) expandAll(tab)
    }

    /** The n-th line row (an order_row_list row) of the tab, in screen order. */
    fun line(tab: View, n: Int): View = views(tab).filter { it.id == R.id.order_row_list_swipe_layout }[n]

    /**
     * Fills in the note popup that a row's edit button opens and confirms it; popup() waits until
     * the popup shows OK before the EditText is looked up.
     */
    fun note(text: String) {
        val d = popup()
        d.findViewById<EditText>(R.id.dialog_note_note_txt).setText(text)
        press("OK")
    }

    /** Taps the tab's confirm button and lets the 50 ms post run. */
    fun confirm(tab: View) { tab.findViewById<View>(R.id.order_btn_ordina).performClick(); idle(100) }

    /** The harmless mistake: the session is no longer valid, so the server refuses the order; OK closes its dialog. */
    fun refusedConfirm(tab: View) {
        // The real token is put back only after the error dialog was checked, so the request
        // surely went out with the invalid one and later calls work again.
        val token = StateManager.token
        StateManager.token = "scaduto"
        confirm(tab)
        errorDialog("Sessione non valida: effettuare di nuovo l'accesso")
        StateManager.token = token
    }

    /**
     * The sales lines the server stores for its first reservation, as JSON objects, in the
     * server's order.
     */
    fun righe() = server.reservations()[0].asJsonObject["righe"].asJsonArray.map { it.asJsonObject }
    /**
     * One string per server line: the name, the note in brackets when it isn't empty, then each
     * order variant as " +qta name". For example, Acqua naturale with note senza ghiaccio and no
     * variants gives "Acqua naturale (senza ghiaccio)", and with variants 1 Patatine fritte and 2
     * Pane it gives "Acqua naturale +1 Patatine fritte +2 Pane". Every line must carry nome, note
     * and variantiOrdine, or asString and asJsonArray throw.
     */
    fun summary() = righe().map { r ->
        r["nome"].asString + (r["note"].asString.let { if (it.isEmpty()) "" else " ($it)" }) +
            r["variantiOrdine"].asJsonArray.joinToString("") { " +${it.asJsonObject["qta"]} ${it.asJsonObject["nome"].asString}" }
    }
}

/** Jobs 15 and 16: the current and the previous order. */
class OrderTest : OrderScreenTest() {

    @Test
    fun currentOrderIsGroupedEditedAndSent() {
        activity = openProducts()
        // Acqua naturale is added twice with Caffè in between, so the panel must group the lines
        // by article rather than by tap order.
        plus(activity, "Acqua naturale"); plus(activity, "Caffè"); plus(activity, "Acqua naturale")
        // Opening the variants popup from the product row adds a third Acqua naturale line that
        // carries the picked variants: one Pane, and one Patatine fritte found after tapping
        // Extra.
        tapIn(screen, "Acqua naturale", R.id.products_row_list_varianti)
        val first = popup()
        tapIn(first, "Pane", R.id.products_row_list_plus)
        tap(first, "Extra"); tapIn(first, "Patatine fritte", R.id.products_row_list_plus)
        press("OK")

        // One group per article, in the order first added; the line with keyboard variants shows them.
        val cur = tab(1)
        expandAll(cur)
        // Each group header shows the article and its line count (3 for Acqua naturale), then one
        // row per line; the third line's Pane and Patatine fritte rows follow it, and the confirm
        // button's text ends the list.
        assertEquals("Acqua naturale|3|Acqua naturale|1|Acqua naturale|1|Acqua naturale|1|Pane|1|Patatine fritte|1|Caffè|1|Caffè|1|Invia ordine", texts(cur))

        // Removes the first plain Acqua naturale line; each removal or edit rebuilds the lists, so
        // expandAll runs again before the next line is looked up.
        line(cur, 0).findViewById<View>(R.id.order_row_list_trash).performClick(); idle()
        expandAll(cur)
        line(cur, 1).findViewById<View>(R.id.order_row_list_edit).performClick()
        note("senza ghiaccio")
        expandAll(cur)
        // The variant row's button reopens the popup of its line, with the stored quantities and picks.
        ancestor(find(cur, "Pane")!!, R.id.order_row_varianti_list_swipe_layout).findViewById<View>(R.id.order_row_varianti_list_varianti).performClick()
        val p = popup()
        // The popup's product rows load after it shows OK, so the test waits for the Pane row
        // before reading its count.
        waitFor { row(p, "Pane") != null }
        assertEquals("1", row(p, "Pane")!!.findViewById<TextView>(R.id.products_row_list_count).text)
        tapIn(p, "Pane", R.id.products_row_list_plus)
        press("OK")
        expandAll(cur)
        // Pane went from 1 to 2 and now follows Patatine fritte; the noted line and the variant
        // line stay separate lines of the Acqua naturale group, whose count is now 2.
        assertEquals("Caffè|1|Caffè|1|Acqua naturale|2|Acqua naturale|1|Note: senza ghiaccio|Acqua naturale|1|Patatine fritte|1|Pane|2|Invia ordine", texts(cur))

        // A refused send leaves the server without lines and keeps all three cart lines (Caffè and
        // the two Acqua naturale lines).
        refusedConfirm(cur)
        assertEquals(0, righe().size)
        assertEquals(3, StateManager.curOrder!!.size)

        confirm(cur)
        // The cart is emptied only after a send that went through; the server then holds the three
        // lines in panel order, with their note and variants.
        waitFor { StateManager.curOrder!!.isEmpty() }
        assertEquals(listOf("Caffè", "Acqua naturale (senza ghiaccio)", "Acqua naturale +1 Patatine fritte +2 Pane"), summary())
        // After sending, the screen goes back to the room on its own after about 2 s; idle lets
        // that delay run.
        idle(2000)
        waitFor { activity.at() == "roomFragment" }
    }

    @Test
    fun previousOrderChangesAreQueuedThenSent() {
        activity = openProducts()
        plus(activity, "Acqua naturale"); plus(activity, "Caffè"); plus(activity, "Acqua naturale")
        val cur = tab(1)
        expandAll(cur)
        line(cur, 1).findViewById<View>(R.id.order_row_list_edit).performClick()
        note("fredda")
        confirm(cur)
        waitFor { StateManager.curOrder!!.isEmpty() }
        // The waiter leaves with Back before the return to the room 2 s later.
        activity.onBackPressed(); AppHarness.frames(activity, 300)
        assertEquals("roomFragment", activity.at())
        // The delayed return still runs after Back; the test then needs the room map showing
        // Tavolo 6.
        idle(2000)
        waitFor { activity.at() == "roomFragment" && find(screen, "Tavolo 6") != null }
        // When Ordina isn't enabled, Tavolo 6 is tapped to select it before ordina opens the
        // products for it.
        if (!activity.findViewById<View>(R.id.room_btn_ordina).isEnabled) tap(screen, "Tavolo 6")
        ordina(activity)

        // Tab 0 lists the order as the server holds it: the Acqua naturale group with the noted
        // line, then Caffè.
        val prev = tab(0)
        expandAll(prev)
        assertEquals("Acqua naturale|2|Acqua naturale|1|Acqua naturale|1|Note: fredda|Caffè|1|Caffè|1", texts(prev))
        line(prev, 2).findViewById<View>(R.id.order_row_list_trash).performClick(); idle()
        line(prev, 0).findViewById<View>(R.id.order_row_list_edit).performClick()
        note("tiepida")
        expandAll(prev)
        line(prev, 1).findViewById<View>(R.id.order_row_list_varianti).performClick()
        tapIn(popup(), "Pane", R.id.products_row_list_plus)
        press("OK")
        // Queued only: the server still holds the order as sent.
        val sent = listOf("Acqua naturale", "Caffè", "Acqua naturale (fredda)")
        assertEquals(sent, summary())
        refusedConfirm(prev)
        assertEquals(sent, summary())

        confirm(prev)
        // The second wait needs each line of the local previous order to carry the server's idvend
        // in the same order, which shows the previous order was reloaded after the send.
        waitFor { summary() == listOf("Acqua naturale (tiepida)", "Acqua naturale (fredda) +1 Pane") }
        waitFor { StateManager.prevOrder!!.map { it.articolo!!["idvend"].asInt } == righe().map { it["idvend"].asInt } }
        expandAll(prev)
        assertEquals("Acqua naturale|2|Acqua naturale|1|Note: tiepida|Acqua naturale|1|Note: fredda|Pane|1", texts(prev))
    }

    /** What Api sends for addToOrder (lines, quantity, note, order then keyboard variants) and modifyOrder (re-sent lines, listaOrdiniToRemove), as the stand-in holds it. */
    @Test
    fun requestBodiesCarryLinesVariantsNotesAndRemovals() {
        activity = loginWithPin()
        // send runs one Api request through call and fails the test with the response message when
        // the request didn't succeed.
        fun send(request: (Api.ApiListener) -> Unit) = call(request).let { (ok, r) -> assertTrue(r.message, ok) }
        // Builds a cart line from JSON and takes idarticolo from the parsed object, so each JSON
        // needs a numeric top-level idarticolo.
        fun line(json: String, count: Int = 1) = CartItem().apply { articolo = JsonParser().parse(json).asJsonObject; idarticolo = articolo!!["idarticolo"].asInt; this.count = count }
        // Two of this line, with a note, order variant 901 and two of keyboard variant 203; the
        // summary shows the server's names for these ids (Pizza Margherita, Funghi, Pane), not the
        // codes in the JSON.
        val pizza = line("""{"idarticolo": 103, "articolo": {"idarticolo": 103, "articolo": "MARG", "note": "ben cotta",
            "variantiOrdine": [{"idarticolo": 901, "articolo": "V-FUNG", "qta": 1}], "variantiTastiera": [{"idarticolo": 203, "articolo": "PANE", "qta": 2}]}}""", 2)
        send { Api.orders.addToOrder(activity, "1", arrayListOf(pizza, line("""{"idarticolo": 108, "articolo": {"idarticolo": 108}}""")), it) }
        val margherita = "Pizza Margherita (ben cotta) +1 Funghi +2 Pane"
        // A count of 2 becomes two separate server lines, order variants come before keyboard
        // variants, and the bare 108 line becomes Caffè with no note.
        assertEquals(listOf(margherita, margherita, "Caffè"), summary())

        // Rebuilds cart lines from the three server lines, keeping their positions: 0 and 1 are
        // the pizzas, 2 is Caffè.
        val prev = righe().map { StateManager.cartArtitolo(it)!! }
        prev[1].articolo!!.addProperty("note", "tagliata")
        prev[1].articolo!!.add("variantiTastiera", JsonParser().parse("""[{"idarticolo": 202, "articolo": "PATA", "qta": 1}]"""))
        send { Api.orders.modifyOrder(activity, "1", arrayListOf(prev[1]), arrayListOf(prev[1], prev[2]), it) }
        assertEquals(listOf(margherita, "Pizza Margherita (tagliata) +1 Funghi +2 Pane +1 Patatine fritte"), summary())
    }

    /** A line whose order variants sit in its nested articolo, the top-level array empty, lists those variants. */
    @Test
    fun nestedOrderVariantsAreListed() {
        activity = launch()
        // The top-level variantiOrdine is empty while the nested articolo holds one variant, so a
        // count of 1 can only come from the nested array.
        val line = CartItem().apply { articolo = JsonParser().parse("""{"idarticolo": 103, "variantiOrdine": [],
            "articolo": {"idarticolo": 103, "nome": "Pizza Margherita", "variantiOrdine": [{"idarticolo": 901, "nome": "Funghi", "qta": 1}]}}""").asJsonObject }
        val group = CartItem().apply { articolo = line.articolo; groupList = arrayListOf(line) }
        // For the first child of group 0, the adapter returns the nested list of that line's
        // variants.
        val nested = OrderAdapter(activity, arrayListOf(group)).getChildView(0, 0, true, null, FrameLayout(activity)) as ExpandableListView
        assertEquals(1, nested.expandableListAdapter.getChildrenCount(0))
    }

    /** A folder's screen shows the order from its start, and opens its own folders also when it was given no flat product list. */
    @Test
    fun folderScreensShowTheOrderAndOpenTheirFolders() {
        activity = openProducts()
        plus(activity, "Acqua naturale")
        // Opening the Pizze folder builds a new products screen; waiting for its tab 1 view and
        // checking that order_listview is shown proves the current order is present there too.
        tapIn(screen, "Pizze", R.id.products_row_list_card)
        waitFor { find(screen, "Pizza Diavola") != null }
        val pager = activity.findViewById<ViewPager>(R.id.products_dragview_viewpager)
        waitFor { (pager.adapter as ProductsPagerAdapter).getItem(1).view != null }
        assertTrue((pager.adapter as ProductsPagerAdapter).getItem(1).view!!.findViewById<View>(R.id.order_listview).isShown)

        // A products screen given only a folder tree in jsonString and the same tables; tapping
        // Dolci must open its child folder Gelati from that tree.
        activity.navController!!.navigate(R.id.action_productsFragment_self, Bundle().apply {
            putString("tables", (activity.shown() as ProductsFragment).tables.toString())
            putString("jsonString", """[{"idnodo": 90, "nodo": "Dolci", "Nodi": [{"idnodo": 91, "nodo": "Gelati", "Nodi": []}]}]""")
        })
        waitFor { find(screen, "Dolci") != null }
        tapIn(screen, "Dolci", R.id.products_row_list_card)
        waitFor { find(screen, "Gelati") != null }
    }

    /** Confirming either order with no booking on the first table sends nothing and brings the list back. */
    @Test
    fun confirmWithoutABookingBringsTheListBack() {
        activity = openProducts()
        plus(activity, "Caffè")
        (activity.shown() as ProductsFragment).tables = JsonArray()
        // Tab 1, then tab 0: after each confirm, the progress bar must be hidden and the product
        // list shown again, and the server's first reservation ends with no lines.
        for (page in listOf(1, 0)) {
            confirm(tab(page))
            assertFalse(activity.findViewById<View>(R.id.products_progressbar).isShown)
            assertTrue(activity.findViewById<View>(R.id.products_recyclerview).isShown)
        }
        assertEquals(0, righe().size)
    }
}
