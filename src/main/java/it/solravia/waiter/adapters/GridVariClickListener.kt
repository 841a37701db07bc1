/*
 * Handles the variant button of a grid cell the same way the plus button does: a copy of the bound
 * row is added to the shared cart and the count label is refreshed from the cart total, but the
 * adapter is notified through onVariClick instead.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

internal class GridVariClickListener(
    private val holder: ProductsAdapter.GridViewHolder,
    private val row: JsonObject,
    private val articolo: JsonObject
)
    : View.OnClickListener {

    override fun onClick(view: View) {
        if (row.has("articolo") && !row.get("articolo").isJsonNull) {
            // The string round trip gives the cart its own JsonObject, detached from row.
            StateManager.cartAdd(JsonParser().parse(row.toString()).asJsonObject)
            if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                val cartCount = StateManager.cartCountArticolo(articolo.get("idarticolo").asInt)
                holder.countTxt.text = cartCount.toString()
                // A positive total is shown in the primary colour; zero falls back to black.
                if (cartCount >0) {
                    holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                }else {
                    holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                }
            }
            if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onVariClick?.invoke(
                holder.adapter.filteredDataList[holder.adapterPosition],
                holder.adapterPosition
            )
        }
    }
}
