/*
 * Applies a successful response by rebuilding StateManager.prevOrder from its infoVenditeOrdine
 * array, then shows the product list with the sliding panel collapsed. The previous-order list is
 * reset before the rebuild. Any response without a usable array leaves prevOrder empty rather than
 * stale.
 */
package it.solravia.waiter.fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import it.solravia.waiter.R
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.StateManager

internal class ConfirmPrevOrderSuccess(private val outer: ConfirmPrevOrderRunnable, private val success : ApiResponse): (ProductsFragment) -> Unit
{
    override fun invoke(fragment: ProductsFragment)
    {
        // spedisco a vuoto l'aggiornamento dell'ordine precedente
        outer.fragment.ordinePrevFragment?.resetList()
        // faccio l'update
        run update@{
            // The labelled run block lets the success branch leave with return@update, skipping
            // the empty-list fallback but still reaching the view updates below.
            success.Result?.let {
                if (it.has("infoVenditeOrdine"))
                {
                    val infoVenditeOrdine     = it.get("infoVenditeOrdine")
                    if (!infoVenditeOrdine.isJsonNull)
                    {
                        val innerList       = infoVenditeOrdine.asJsonArray
                        var tmpList         = ArrayList<CartItem>()
                        innerList.forEach {
                            val cartItemAsJson  = it.asJsonObject
                            // Entries for which cartArtitolo returns null are dropped, so an array
                            // of three with one null result gives a list of two.
                            val objItem         = StateManager.cartArtitolo(cartItemAsJson)
                            objItem?.let { tmpList.add(it) }
                        }
                        StateManager.prevOrder = tmpList
                        return@update
                    }
                }
            }
            // se qualcosa andasse storto rispetto al previsto, comunque resetto comunque
            // la lista così non mi resta roba fuori apposto
            StateManager.prevOrder = ArrayList()
        }
        outer.fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.GONE
        outer.fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
        outer.fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.VISIBLE
        // The panel is COLLAPSED here, unlike the EXPANDED state used after a failure.
        outer.fragment.rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        // fixCart runs last, after prevOrder has been replaced.
        outer.fragment.fixCart()
    }
}
