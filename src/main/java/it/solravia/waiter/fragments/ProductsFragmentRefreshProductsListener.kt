/*
 * Takes the product request's reply and does all its work on the UI thread through the doAsync
 * context handed over by the lambda. On success it stores idtastiera in StateManager when present.
 * When the result has a TastieraArticoli object with a Nodi array, it passes that array to the
 * fragment's refreshJson and then refreshAll; otherwise it resets the screen. Failures run a
 * RefreshErrorDialog on the UI thread.
 */
package it.solravia.waiter.fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.google.gson.JsonArray

import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.StateManager

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ProductsFragmentRefreshProductsListener (val owner: ProductsFragmentRefreshProductsLambda, private val doAsyncContext: AnkoAsyncContext<ProductsFragment>): Api.ApiListener {

    override fun OnSuccess(success: ApiResponse) {
        doAsyncContext.uiThread {

            // A null or missing idtastiera leaves the earlier StateManager value as it was.
            if (success.Result != null && success.Result!!.has("idtastiera") && !success.Result!!.get("idtastiera").isJsonNull) {
                StateManager.idTastiera = success.Result!!.get("idtastiera").asInt
            }

            if (success.Result != null && success.Result!!.has("TastieraArticoli") && success.Result!!.get("TastieraArticoli").isJsonObject) {
                // A Nodi that is absent or not an array yields null here and falls through to the
                // reset below.
                val tasti = success.Result!!.get("TastieraArticoli").asJsonObject.get("Nodi")?.takeIf { it.isJsonArray }?.asJsonArray
                if (tasti != null) {
                    owner.fragment.refreshJson(tasti)
                    owner.fragment.refreshAll(tasti)
                    // Returning here skips the reset, so StateManager.curOrder is not cleared on a
                    // good load.
                    return@uiThread
                }
            }
            // A response without TastieraArticoli or its Nodi array ends here with an empty list,
            // the refresh button shown and the current order cleared.
            owner.fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.INVISIBLE
            owner.fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = ImageView.VISIBLE
            owner.fragment.adapter.setList(JsonArray())
            StateManager.curOrder = ArrayList()
        }
    }

    override fun OnFailure(error: ApiResponse) {
        // The error dialog brings the refresh button back once it is dismissed.
        doAsyncContext.uiThread(RefreshErrorDialog(this, error))
    }
}
