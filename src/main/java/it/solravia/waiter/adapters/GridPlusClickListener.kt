/*
 * Handles the plus button of a grid cell: it adds a copy of the bound row to the shared cart,
 * refreshes the count label from the cart total for the item's idarticolo, colouring it primary
 * when the total is positive, and then notifies the adapter's onPlusClick callback.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

internal class GridPlusClickListener(
    private val holder: ProductsAdapter.GridViewHolder,
    private val row: JsonObject,
    private val articolo: JsonObject
)
    : View.OnClickListener {

    override fun onClick(view: View) {
        if (row.has("articolo") && !row.get("articolo").isJsonNull) {
            // Round-tripping through a JSON string yields an independent JsonObject, so later
            // edits to row do not reach the added cart entry.
            StateManager.cartAdd(JsonParser().parse(row.toString()).asJsonObject)
            if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                val cartCount = StateManager.cartCountArticolo(articolo.get("idarticolo").asInt)
                holder.countTxt.text = cartCount.toString()
                if (cartCount > 0) {
                    holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                } else {
                    holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                }
            }
            if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onPlusClick?.invoke(
                holder.adapter.filteredDataList[holder.adapterPosition],
                holder.adapterPosition
            )
        }
    }
}
