/*
 * Puts the products screen into a loading state and, when the first table carries a booking id,
 * sends the added and removed cart items as a change to that booking from a background thread. The
 * API outcome goes back to the main thread through Anko's uiThread, as a ConfirmPrevOrderSuccess
 * or ConfirmPrevOrderFailure built from this runnable and the response.
 */
package it.solravia.waiter.fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.appspell.wildscroll.view.WildScrollRecyclerView
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.CartItem
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ConfirmPrevOrderRunnable(val fragment: ProductsFragment, private val toAdd: ArrayList<CartItem>, private val toRemove: ArrayList<CartItem>): Runnable
{
    override fun run()
    {
        // Views are looked up through the nullable rootView, so each visibility change is skipped
        // when the fragment has no view.
        fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.VISIBLE
        fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
        fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.GONE

        // Only the first table's booking is used: tables [{"IdPrenota": 42}] gives idPrenota "42",
        // while an empty array, a missing key or a JSON null IdPrenota takes the else branch.
        if (fragment.tables != null && fragment.tables!!.size() > 0 && fragment.tables!!.first().asJsonObject.has("IdPrenota") && !fragment.tables!!.first().asJsonObject.get("IdPrenota").isJsonNull)
        {
            val idPrenota = fragment.tables!!.first().asJsonObject.get("IdPrenota").asString
            fragment.doAsync {
                Api.orders.modifyOrder(fragment.activity!!, idPrenota, toAdd, toRemove, object: Api.ApiListener {
                    override fun OnSuccess(success: ApiResponse)
                    {
                        uiThread(ConfirmPrevOrderSuccess(this@ConfirmPrevOrderRunnable, success))
                    }

                    override fun OnFailure(error: ApiResponse)
                    {
                        uiThread(ConfirmPrevOrderFailure(this@ConfirmPrevOrderRunnable, error))
                    }
                })
            }
        }
        else
        {
            // No booking to send to: the spinner goes and the list comes back.
            fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.GONE
            fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.VISIBLE
        }
    }
}
