/*
 * Handles the plus button of a list row. When the adapter's isVariantiTastiera flag is set, it
 * increments the qta stored on articolo, with no bound, and shows it. Otherwise it adds a copy of
 * the row to the shared cart and shows the cart total for the item's idarticolo. The adapter's
 * onPlusClick callback follows in both modes.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

internal class ListPlusClickListener(
    private val holder: ProductsAdapter.ListViewHolder,
    private val row: JsonObject,
    private val articolo: JsonObject
)
    : View.OnClickListener {

    override fun onClick(view: View) {
        if (row.has("articolo") && !row.get("articolo").isJsonNull) {

            // In variant-keyboard mode only the local quantity changes, not the cart
            if(holder.adapter.isVariantiTastiera)
            {
                if (articolo.has("qta")) {
                    // For example, qta -1 becomes 0 and is shown in black, while 0 becomes 1 and
                    // is shown in the primary colour.
                    val qta = articolo.get("qta").asInt + 1
                    holder.countTxt.text = qta.toString()
                    articolo.addProperty("qta",qta)

                    if (qta > 0 || qta < 0) {
                        holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                    }else {
                        holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                    }
                }

            }else{
                // Parsing the row's string form gives the cart a JsonObject separate from row.
                StateManager.cartAdd(JsonParser().parse(row.toString()).asJsonObject)
                if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                    val cartCount = StateManager.cartCountArticolo(articolo.get("idarticolo").asInt)
                    holder.countTxt.text = cartCount.toString()
                    if (cartCount >0) {
                        holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                    }else {
                        holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                    }
                }
            }
            // Only rows with a non-null articolo reach this callback.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onPlusClick?.invoke(
                holder.adapter.filteredDataList[holder.adapterPosition],
                holder.adapterPosition
            )
        }
    }
}
