/*
 * Opens the products screen against a server whose first reservation already has two sales lines,
 * and checks what the screen loads. It covers the top-level folders and products, the previous
 * order with its total, image URLs built from the handler endpoints, folder navigation, the
 * list/grid toggle saved to preferences, and search over all products. The other tests cover the
 * server error path with its refresh button, and the adapter's filter on its own.
 */
package it.solravia.waiter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Filter
import android.widget.SearchView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import it.solravia.waiter.AppHarness.errorDialog
import it.solravia.waiter.AppHarness.row
import it.solravia.waiter.AppHarness.tapIn
import it.solravia.waiter.adapters.ProductsAdapter
import it.solravia.waiter.fragments.ProductsFragment
import it.solravia.waiter.fragments.ProductsFragmentRefreshProductsLambda
import it.solravia.waiter.fragments.ProductsFragmentRefreshProductsListener
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.StateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.jetbrains.anko.AnkoAsyncContext
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pos.PosServer
import java.lang.ref.WeakReference

/** Job 11: the previous order and the keyboard load; folders, list/grid, search over all products, images from the handlers. */
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class ProductsTest : AppTest() {
    /**
     * Names of the rows the RecyclerView has laid out, read from the list row's name view or, in
     * grid mode, the grid row's; rows not attached as children are not counted.
     */
    private fun names(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.products_recyclerview).let { rv ->
        (0 until rv.childCount).map { (rv.getChildAt(it).findViewById<TextView>(R.id.products_row_list_nome) ?: rv.getChildAt(it).findViewById(R.id.products_row_grid_nome)).text.toString() }
    }

    /** Reservation 1 already holds two sales lines (the previous order). */
    override fun server(): PosServer {
        // Starts from the default data and adds two lines to reservation 1, so their prices 4.5 +
        // 1.5 give the 6.00 € total the tests expect.
        val data = JsonParser().parse(PosServer.defaultDataFile().readText()).asJsonObject
        data["prenotazioni"].asJsonArray[0].asJsonObject.add("righe", JsonParser().parse(
            """[{"idvend": 1, "idgruppo": "G0", "idarticolo": 101, "nome": "Bruschetta", "qta": 1, "importo": 4.5},
                {"idvend": 2, "idgruppo": "G0", "idarticolo": 108, "nome": "Caffè", "qta": 1, "importo": 1.5}]"""))
        return PosServer(0, data)
    }

    @Test
    fun loadsPreviousOrderAndKeyboardWithFoldersSearchAndImages() {
        val activity = openProducts()
        waitFor { names(activity).size == 5 }
        assertEquals(listOf("Acqua naturale", "Antipasti", "Caffè", "Piatti", "Pizze"), names(activity))
        // The comma is turned into a dot so the check holds whatever decimal separator the locale
        // uses.
        assertEquals("6.00 €", activity.findViewById<TextView>(R.id.products_dragview_small_txt1).text.toString().replace(',', '.'))
        assertEquals(listOf(101, 108), StateManager.prevOrder!!.map { it.idarticolo })

        val rv = activity.findViewById<RecyclerView>(R.id.products_recyclerview)
        fun image(text: String) = row(rv, text)!!.findViewById<SimpleDraweeView>(R.id.products_row_list_image).controller.toString()
        // Each image view's controller text carries its URL: products use handlerArticoli with
        // idarticolo, and folders use handlerNodiTastiera with idtastiera and idnodo. The
        // assertion message shows the whole text when the URL is missing.
        assertTrue(image("Acqua naturale"), "${server.baseUrl}/webapi/Handlers/handlerArticoli.ashx?idnegozio=1&idarticolo=107&lobsize=small" in image("Acqua naturale"))
        assertTrue(image("Antipasti"), "${server.baseUrl}/webapi/Handlers/handlerNodiTastiera.ashx?idnegozio=1&idtastiera=1&idnodo=1&lobsize=SMALL" in image("Antipasti"))

        tapIn(activity.window.decorView, "Pizze", R.id.products_row_list_card)
        waitFor { names(activity) == listOf("Pizza Diavola", "Pizza Margherita") }
        assertEquals("Pizze", activity.supportActionBar!!.title)

        // Switching to grid changes the layout manager and stores grid under products_gridlist.
        activity.findViewById<View>(R.id.action_change_recycler_manager).performClick()
        waitFor { activity.findViewById<View>(R.id.products_row_grid_nome) != null }
        assertTrue(activity.findViewById<RecyclerView>(R.id.products_recyclerview).layoutManager is GridLayoutManager)
        assertEquals("grid", StateManager.GetSharedPrefs(RuntimeEnvironment.getApplication()).getString("products_gridlist", null))

        val search = activity.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Search inside Pizze still finds Tagliata di manzo and Tagliere di salumi, which lie
        // outside this folder, because it runs over all products; an empty query brings back the
        // folder's own rows.
        search.setQuery("tagli", false)
        waitFor { names(activity) == listOf("Tagliata di manzo", "Tagliere di salumi") }
        search.setQuery("", false)
        waitFor { names(activity) == listOf("Pizza Diavola", "Pizza Margherita") }
    }

    @Test
    fun aServerErrorShowsItsDialogAndRefreshReloads() {
        var token: String? = null
        // The lambda runs before the products load, so the first request goes out with the invalid
        // token; the real token is kept to put back later.
        val activity = openProducts { token = StateManager.token; StateManager.token = "scaduto" }
        errorDialog("Sessione non valida: effettuare di nuovo l'accesso")
        val refresh = activity.findViewById<View>(R.id.products_refresh)
        waitFor { refresh.isShown }
        assertEquals(emptyList<String>(), names(activity))

        StateManager.token = token
        refresh.performClick()
        waitFor { names(activity).size == 5 }
        assertEquals("6.00 €", activity.findViewById<TextView>(R.id.products_dragview_small_txt1).text.toString().replace(',', '.'))

        // An answer whose keyboard has no node list also ends with refresh offered.
        val fragment = activity.shown() as ProductsFragment
        // The listener is fed, by hand, an answer that reports success but whose keyboard has no
        // Nodi, taking the same path a server reply would.
        ProductsFragmentRefreshProductsListener(ProductsFragmentRefreshProductsLambda(fragment), AnkoAsyncContext(WeakReference(fragment)))
            .OnSuccess(ApiResponse(JsonParser().parse("""{"esito": "true", "TastieraArticoli": {"idtastiera": 1}}""").asJsonObject, ""))
        waitFor { refresh.isShown }
        assertEquals(emptyList<String>(), names(activity))
    }

    /** The search matches rows that leave out the keys they don't use, and the shown list changes on the UI thread. */
    @Test
    fun searchReadsRowsWithoutTheOtherKeysAndShowsItsResultOnTheUiThread() {
        val adapter = ProductsAdapter(JsonArray())
        adapter.setAll(JsonParser().parse("""[{"idnodo": 5, "nodo": "Acque", "Nodi": []},
            {"idnodo": 6, "nodo": "Acqua", "idarticolo": 107, "articolo": {"idarticolo": 107, "nome": "Acqua naturale"}}]""").asJsonArray)
        // On a device performFiltering runs on the filter's worker thread (Robolectric runs the whole filter at once):
        // the shown list must wait for publishResults.
        Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }.invoke(adapter.filter, "acqu")
        assertEquals(0, adapter.itemCount)
        adapter.filter.filter("acqu")
        // The full filter keeps both rows, the folder without articolo and the product with it,
        // and lists Acqua before Acque although setAll got them the other way round.
        assertEquals(listOf("Acqua", "Acque"), (0 until adapter.itemCount).map { adapter.filteredDataList[it].asJsonObject["nodo"].asString })
    }
}
