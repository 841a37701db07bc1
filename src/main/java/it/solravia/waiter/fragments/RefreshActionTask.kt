/*
 * Reloads the products view, first fetching the existing sales of the first table's booking so
 * they can be shown as the previous order. The Anko async context passed to invoke carries the API
 * result back to the main thread. There, StateManager.prevOrder is replaced, and the sliding panel
 * is collapsed and the cart fixed when there are items. On both success and failure,
 * refreshProducts runs last.
 */
package it.solravia.waiter.fragments

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.StateManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RefreshActionTask(private val fragment: ProductsFragment) : (AnkoAsyncContext<ProductsFragment>) -> Unit
{
    override fun invoke(async: AnkoAsyncContext<ProductsFragment>)
    {
        // Same booking check as the confirm path: with no tables, or no usable IdPrenota on the
        // first one, the fetch is skipped and products refresh at once.
        if (fragment.tables != null && fragment.tables!!.size() > 0 && fragment.tables!!.first().asJsonObject.has("IdPrenota") && !fragment.tables!!.first().asJsonObject.get("IdPrenota").isJsonNull)
        {
            val idPrenota = fragment.tables!!.first().asJsonObject.get("IdPrenota").asString
            Api.orders.getInfo(fragment.activity!!, idPrenota, object : Api.ApiListener
            {
                override fun OnSuccess(success: ApiResponse)
                {
                    async.uiThread {
                        // When the response has no infoVenditeOrdine, prevOrder keeps its old
                        // value.
                        if (success.Result != null && success.Result!!.has("infoVenditeOrdine") && !success.Result!!.get("infoVenditeOrdine").isJsonNull)
                        {
                            val sales = success.Result!!.get("infoVenditeOrdine").asJsonArray
                            val cartItems = ArrayList<CartItem>()
                            for (sale in sales)
                            {
                                val artitolo = sale.asJsonObject
                                val cartItem = StateManager.cartArtitolo(artitolo)
                                // Sales that cartArtitolo turns into null are dropped, so three
                                // sales with one null result give a prevOrder of two items.
                                if (cartItem != null)
                                    cartItems.add(cartItem)
                            }
                            StateManager.prevOrder = cartItems
                            // An empty result still clears prevOrder but leaves the panel and cart
                            // untouched.
                            if (cartItems.size > 0)
                            {
                                fragment.rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                                fragment.fixCart()
                            }
                        }
                        fragment.refreshProducts()
                    }
                }

                override fun OnFailure(error: ApiResponse)
                {
                    async.uiThread {
                        fragment.refreshProducts()
                    }
                }
            })
        }
        else
            fragment.refreshProducts()
    }
}
