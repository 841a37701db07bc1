/*
 * Covers the keyboard-variants popup from both sides. The server override binds article 108 to
 * keyboard 9, which the server's data does not define, so one product's popup cannot be filled.
 * The first test goes from the products screen through the popup. It sets counts at the top level
 * and inside the Extra folder, adds a note and confirms. Then it reads the expanded order tab, and
 * finally taps the product with the missing keyboard. The second test calls both popups' plus and
 * minus handlers directly on a shared addVarianti array, so no screen is involved.
 */
package it.solravia.waiter

import android.widget.EditText
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import it.solravia.waiter.AppHarness.press
import it.solravia.waiter.AppHarness.tap
import it.solravia.waiter.AppHarness.tapIn
import it.solravia.waiter.fragments.OrderVariantiTastieraMinusHandler
import it.solravia.waiter.fragments.OrderVariantiTastieraPlusHandler
import it.solravia.waiter.fragments.VariantiPopupMinusHandler
import it.solravia.waiter.fragments.VariantiPopupSelectionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import pos.PosServer

/** Job 14, the keyboard-variants popup, and the quantity rules its plus and minus rest on. */
class VariantiTastieraTest : OrderScreenTest() {

    /** Caffè is bound to a keyboard the server lacks. */
    override fun server() = PosServer(0, JsonParser().parse(PosServer.defaultDataFile().readText()).asJsonObject.apply {
        // The default data file is parsed and one entry is appended to its keyboard bindings. This
        // is the only change to the data the server gets.
        getAsJsonObject("posConfiguration").getAsJsonArray("tastiereArticoli").add(JsonParser().parse("""{"idtastiera": 9, "idarticolo": 108}"""))
    })

    @Test
    fun keyboardVariantsWithFoldersAndQuantitiesAreStoredOnTheLine() {
        activity = openProducts()
        plus(activity, "Caffè")
        tapIn(screen, "Acqua naturale", R.id.products_row_list_varianti)
        val p = popup()
        assertEquals("Aggiungi eventuali varianti|Extra|Pane|0|Note|OK|Annulla", texts(p))
        // Plus, plus, minus leaves Pane at 1. The check after returning from Extra shows that 1
        // again.
        tapIn(p, "Pane", R.id.products_row_list_plus); tapIn(p, "Pane", R.id.products_row_list_plus); tapIn(p, "Pane", R.id.products_row_list_minus)
        tap(p, "Extra")
        // Inside the folder the list holds only Extra's rows plus an INDIETRO row for going back.
        // The top-level rows are gone until INDIETRO is tapped.
        assertEquals("Aggiungi eventuali varianti|INDIETRO|Mozzarella di bufala|0|Patatine fritte|0|Note|OK|Annulla", texts(p))
        tapIn(p, "Patatine fritte", R.id.products_row_list_plus)
        tap(p, "INDIETRO")
        // Pane still reads 1 after the round trip into Extra and back, so counts survive the
        // folder navigation.
        assertEquals("Aggiungi eventuali varianti|Extra|Pane|1|Note|OK|Annulla", texts(p))
        p.findViewById<EditText>(R.id.dialog_varianti_tastiera_note_txt).setText("senza sale")
        press("OK")

        val cur = tab(1)
        expandAll(cur)
        // Pane 1 from the top level, Patatine fritte 1 from Extra and the note all sit under the
        // Acqua naturale line. Caffè, added by plus, has no variants.
        assertEquals("Caffè|1|Caffè|1|Acqua naturale|1|Acqua naturale|1|Note: senza sale|Pane|1|Patatine fritte|1|Invia ordine", texts(cur))

        // A keyboard the server can't give closes the popup; the line stays, without variants.
        val before = ShadowDialog.getLatestDialog()
        tapIn(screen, "Caffè", R.id.products_row_list_varianti)
        // The wait matches only a dialog other than the earlier one that is no longer showing. So
        // it neither passes on the old popup nor before the new one has closed.
        waitFor { ShadowDialog.getLatestDialog().let { it !== before && !it.isShowing } }
        expandAll(cur)
        // The Caffè group count goes from 1 to 2 because the variants tap added a Caffè line of
        // its own, which stays even though its popup closed. The Acqua naturale line and its
        // variants are unchanged.
        assertEquals("Caffè|2|Caffè|1|Caffè|1|Acqua naturale|1|Acqua naturale|1|Note: senza sale|Pane|1|Patatine fritte|1|Invia ordine", texts(cur))
    }

    /** Plus and minus have already set the row's qta; both popups' handlers keep addVarianti in step with it. */
    @Test
    fun quantityHandlersKeepThePicksInStepWithTheRows() {
        // A row whose articolo already carries the quantity that the row's plus or minus has set.
        // The handlers read that quantity; they do not change it.
        fun row(id: Int, qta: Int) = JsonParser().parse("""{"idarticolo": $id, "articolo": {"idarticolo": $id, "qta": $qta}}""").asJsonObject
        fun picks(a: JsonArray) = a.map { "${it.asJsonObject["idarticolo"]}x${it.asJsonObject["qta"]}" }
        val pairs = listOf<(JsonArray) -> Pair<(JsonElement, Int) -> Unit, (JsonElement, Int) -> Unit>>(
            { VariantiPopupSelectionHandler(it) to VariantiPopupMinusHandler(it) },
            { OrderVariantiTastieraPlusHandler(it) to OrderVariantiTastieraMinusHandler(it) })
        // The same script runs over both handler pairs, so the two popups must behave alike on
        // addVarianti.
        for (make in pairs) {
            val stored = JsonObject().apply { addProperty("idarticolo", 203); addProperty("qta", 2) }
            val addVarianti = JsonArray().apply { add(stored) }
            val (plus, minus) = make(addVarianti)
            val patatine = row(202, 1)
            // Article 202 is new, so it is appended. It is appended as the row's own articolo
            // object, not as a copy, which is what assertSame checks.
            plus(patatine, 0)
            assertSame(patatine["articolo"], addVarianti[1])
            // Article 203 was already picked with qta 2. It is replaced by the row's articolo with
            // qta 3 instead of being added again, so there are still two picks.
            plus(row(203, 3), 0)
            assertEquals(listOf("202x1", "203x3"), picks(addVarianti))
            minus(row(202, 0), 0)
            // Minus to qta 0 removes 202. Repeating it when 202 is already absent changes nothing.
            minus(row(202, 0), 0)
            assertEquals(listOf("203x3"), picks(addVarianti))
            // Below zero is a pick too (an ingredient taken away).
            minus(row(201, -1), 0)
            assertEquals(listOf("203x3", "201x-1"), picks(addVarianti))
        }
    }
}
