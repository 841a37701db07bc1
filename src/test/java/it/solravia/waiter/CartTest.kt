/*
 * Checks the product screen's cart: the plus, minus and variant buttons of list and grid rows, the
 * variants popup, and StateManager's helpers for the current and previous order. The UI tests tap
 * rows found by their text, read counts and the total from the views, and read
 * StateManager.curOrder for the article ids in the order. VariantiRulesTest calls
 * ProductsFragment.totalVarianti and toggleVarianti directly on hand-built VariantiSection rows,
 * so the popup's rules are checked without opening it.
 */
package it.solravia.waiter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.SearchView
import com.google.gson.JsonParser
import it.solravia.waiter.AppHarness.dialog
import it.solravia.waiter.AppHarness.dialogTexts
import it.solravia.waiter.AppHarness.press
import it.solravia.waiter.AppHarness.row
import it.solravia.waiter.AppHarness.tapIn
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import it.solravia.waiter.helper.StateManager
import com.google.gson.JsonObject
import it.solravia.waiter.adapters.VariantiSection
import it.solravia.waiter.fragments.ProductsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs 12 and 13: the cart buttons of the product rows and the variants popup. */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class CartTest : AppTest() {
    /**
     * Reads the count badge of the list row showing text; the !! fails the test if that row is not
     * on screen.
     */
    private fun count(activity: MainActivity, text: String) =
        row(activity.window.decorView, text)!!.findViewById<TextView>(R.id.products_row_list_count).text.toString()

    /**
     * Commas become dots so the expected totals hold whatever decimal separator the locale gives.
     */
    private fun total(activity: MainActivity) = activity.findViewById<TextView>(R.id.products_dragview_small_txt2).text.toString().replace(',', '.')

    @Test
    fun plusMinusAndVariantButtonsChangeTheOrderAndTheCounts() {
        val activity = openProducts()
        val screen = activity.window.decorView
        tapIn(screen, "Acqua naturale", R.id.products_row_list_card)
        assertTrue(row(screen, "Acqua naturale")!!.findViewById<SwipeRevealLayout>(R.id.products_row_list_swipe_layout).isOpened)
        plus(activity, "Acqua naturale")
        plus(activity, "Acqua naturale")
        plus(activity, "Caffè")
        assertEquals("2", count(activity, "Acqua naturale"))
        // Two waters and a coffee make 5.50 and, after the next steps, one water and two coffees
        // make 5.00, so water costs 2.00 and coffee 1.50.
        assertEquals("5.50 €", total(activity))

        tapIn(screen, "Acqua naturale", R.id.products_row_list_minus)
        // The variant button adds another coffee line and opens the variants popup, hence ids 107,
        // 108, 108 before the popup is dismissed.
        tapIn(screen, "Caffè", R.id.products_row_list_varianti)
        assertEquals(listOf("1", "2"), listOf(count(activity, "Acqua naturale"), count(activity, "Caffè")))
        assertEquals(listOf(107, 108, 108), StateManager.curOrder!!.map { it.idarticolo }.sorted())
        dialog()!!.dismiss()
        // Dismissing the popup keeps the coffee line: 2.00 + 1.50 × 2 = 5.00.
        waitFor { total(activity) == "5.00 €" }

        // Switches the products list to the grid layout, whose rows have their own plus and count
        // views; a second water brings the total to 2 × 2.00 + 2 × 1.50 = 7.00.
        activity.findViewById<View>(R.id.action_change_recycler_manager).performClick()
        tapIn(screen, "Acqua naturale", R.id.products_row_grid_plus)
        assertEquals("2", row(screen, "Acqua naturale")!!.findViewById<TextView>(R.id.products_row_grid_count).text)
        assertEquals("7.00 €", total(activity))
    }

    @Test
    fun variantsPopupAsksWithinMinMaxByCategoryWithANote() {
        val activity = openProducts()
        tapIn(activity.window.decorView, "Pizze", R.id.products_row_list_card)
        plus(activity, "Pizza Margherita")
        val popup = dialog()!!
        val variants = popup.findViewById<RecyclerView>(R.id.dialog_varianti_recyclerview)
        waitFor { row(variants, "Funghi") != null }
        // The header states the limits, at most 3 and at least 0, and the rows are grouped under
        // their categories.
        assertTrue(dialogTexts().containsAll(listOf("Scegli fino a 3 varianti (almeno 0)", "Aggiunte", "Impasto")))
        // Three picks is max: the fourth is refused.
        for (name in listOf("Funghi", "Olive", "Funghi", "Senza glutine")) tapIn(variants, name, R.id.dialog_varianti_section_item_plus)
        // Funghi, Olive, Funghi reach the maximum of 3, so Senza glutine stays at 0.
        assertEquals("0", row(variants, "Senza glutine")!!.findViewById<TextView>(R.id.dialog_varianti_section_item_count).text.toString())
        popup.findViewById<EditText>(R.id.dialog_varianti_note_txt).setText("ben cotta ")
        press("OK")
        // The trailing space of the note is trimmed, and the chosen variants are stored with their
        // quantities in the line's article object.
        val pizza = StateManager.curOrder!!.single().articolo!!["articolo"].asJsonObject
        assertEquals(listOf("Funghi" to 2, "Olive" to 1), pizza["variantiOrdine"].asJsonArray.map { it.asJsonObject["nome"].asString to it.asJsonObject["qta"].asInt })
        assertEquals("ben cotta", pizza["note"].asString)

        // Cancelling the popup of the next pizza removes its line.
        plus(activity, "Pizza Diavola")
        press("Annulla")
        waitFor { count(activity, "Pizza Diavola") == "0" }

        // Tagliata asks for one cooking (min 1): confirming with none picked removes its line too.
        (activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("tagliata", false)
        plus(activity, "Tagliata di manzo")
        assertTrue("Scegli una variante" in dialogTexts())
        press("OK")
        // Only the margherita, id 103, is left, since the diavola was cancelled and the tagliata
        // confirmed without its required choice.
        waitFor { StateManager.curOrder!!.map { it.idarticolo } == listOf(103) }
        assertEquals("6.00 €", total(activity))
    }

    @Test
    fun cartAddsCopiesRemovesTheFirstMatchAndCountsAndTotals() {
        fun json(s: String) = JsonParser().parse(s).asJsonObject
        val acqua = json("""{"idarticolo": 107, "articolo": {"importo": 2.0}}""")
        val pizza = json("""{"idarticolo": 103, "articolo": {"importo": 6.0, "importo_scontato": 5.0}}""")
        StateManager.cartDel(acqua)
        // The folder row with a null articolo is not added, and the first cartDel above ran on an
        // empty cart without failing.
        for (row in listOf(acqua, pizza, acqua, json("""{"nodo": "Pizze", "articolo": null}"""))) StateManager.cartAdd(row)
        assertEquals(listOf(107, 103, 107), StateManager.curOrder!!.map { it.idarticolo })
        assertEquals(listOf(2, 1, 0), listOf(107, 103, 108).map { StateManager.cartCountArticolo(it) })
        // importo_scontato is used over importo when present: 2.00 + 5.00 + 2.00 = 9.00.
        assertEquals("9.00 €", StateManager.cartTotal().replace(',', '.'))

        // Only the first matching line goes: 107, 103, 107 becomes 103, 107.
        StateManager.cartDel(acqua)
        assertEquals(listOf(103, 107), StateManager.curOrder!!.map { it.idarticolo })
        StateManager.cartDel(StateManager.curOrder!!.first())
        assertEquals("2.00 €", StateManager.cartTotal().replace(',', '.'))

        // Lines of the previous order are flat, as getOrderInfo answers them.
        val lines = listOf("""{"idarticolo": 101, "importo": 4.5}""", """{"idarticolo": 104, "importo": 8.5, "importo_scontato": 7.0}""", """{"nome": "?"}""")
        // Lines cartArtitolo maps to null are dropped; the priced ones give 4.50 + 7.00 = 11.50,
        // the discounted price counting where it is set.
        StateManager.prevOrder = ArrayList(lines.mapNotNull { StateManager.cartArtitolo(json(it)) })
        assertEquals("11.50 €", StateManager.cartPrevTotal().replace(',', '.'))
    }
}

/** The variants popup's rules: ProductsFragment.totalVarianti and toggleVarianti (ret true asks whether a plus is refused). */
class VariantiRulesTest : AppTest() {
    private val fragment = ProductsFragment()

    /** A category's rows, with the given quantities, all enabled. */
    private fun section(idcategoria: Int, vararg qta: Int) = VariantiSection(RuntimeEnvironment.getApplication(), "c$idcategoria",
        ArrayList(qta.map { q -> JsonObject().apply { addProperty("idcategoria", idcategoria); addProperty("qta", q); addProperty("itemEnabled", true) } }))

    private fun picked(vararg sections: VariantiSection) = ArrayList(sections.flatMap { it.list }.filter { it["qta"].asInt > 0 })

    private fun enabled(s: VariantiSection) = s.list.map { it["itemEnabled"].asBoolean }

    @Test
    fun totalCountsQuantitiesOverallOrInACategory() {
        // The empty object has no quantity or category and adds nothing: 2 + 1 = 3 overall, 2 in
        // category 5.
        val rows = picked(section(5, 2), section(7, 1)).apply { add(JsonObject()) }
        assertEquals(3, fragment.totalVarianti(rows))
        assertEquals(2, fragment.totalVarianti(rows, 5))
    }

    @Test
    fun aSingleChoiceOrTheMaxRefusesMoreAndDisablesTheRest() {
        val cottura = section(3, 1, 0, 0)
        // Min and max 1 with one cooking already picked: a plus on another row is refused.
        assertTrue(fragment.toggleVarianti(cottura.list[1], picked(cottura), arrayListOf(cottura), 1, 1, true))
        assertFalse(fragment.toggleVarianti(cottura.list[0], picked(cottura), arrayListOf(cottura), 1, 1, false))
        // Once the max is held, only the picked row stays enabled.
        assertEquals(listOf(true, false, false), enabled(cottura))

        cottura.list[0].addProperty("qta", 0)
        fragment.toggleVarianti(cottura.list[0], picked(cottura), arrayListOf(cottura), 1, 1, false)
        assertEquals(listOf(true, true, true), enabled(cottura))

        val aggiunte = section(1, 2, 0, 0)
        // With max 3, two picks leave room for another; at three the next plus is refused.
        assertFalse(fragment.toggleVarianti(aggiunte.list[1], picked(aggiunte), arrayListOf(aggiunte), 0, 3, true))
        aggiunte.list[1].addProperty("qta", 1)
        assertTrue(fragment.toggleVarianti(aggiunte.list[2], picked(aggiunte), arrayListOf(aggiunte), 0, 3, true))
    }

    @Test
    fun betweenMinAndMaxACategoryHoldingMinRefusesMore() {
        val a = section(1, 2, 0)
        val b = section(2, 1, 0)
        val all = arrayListOf(a, b)
        // Between min 2 and max 4, category 1 already holds 2, the min, so it refuses more, while
        // category 2 with 1 still accepts.
        assertTrue(fragment.toggleVarianti(a.list[1], picked(a, b), all, 2, 4, true))
        assertFalse(fragment.toggleVarianti(b.list[1], picked(a, b), all, 2, 4, true))
        fragment.toggleVarianti(a.list[0], picked(a, b), all, 2, 4, false)
        assertEquals(listOf(true, false), enabled(a))
        assertEquals(listOf(true, true), enabled(b))
    }
}
