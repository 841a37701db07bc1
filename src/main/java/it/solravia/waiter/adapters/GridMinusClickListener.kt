/*
 * Handles the minus button of a grid cell: it removes the bound row from the shared cart,
 * refreshes the cell's count label from the cart total for the item's idarticolo, and then
 * notifies the adapter's onMinusClick callback.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonObject
import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

internal class GridMinusClickListener(
    private val holder: ProductsAdapter.GridViewHolder,
    private val row: JsonObject,
    private val articolo: JsonObject
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Rows without a non-null articolo are ignored entirely, and the callback is not fired for
        // them.
        if (row.has("articolo") && !row.get("articolo").isJsonNull) {
            StateManager.cartDel(row)

            if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                // The count is read back from StateManager rather than decremented locally.
                val cartCount = StateManager.cartCountArticolo(articolo.get("idarticolo").asInt)
                holder.countTxt.text = cartCount.toString()
                if (cartCount > 0) {
                    holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                } else {
                    holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                    // When the total reaches zero, the swipe layout is also closed, with
                    // animation.
                    holder.swipeLayout.close(true)
                }
            }
            if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onMinusClick?.invoke(
                holder.adapter.filteredDataList[holder.adapterPosition],
                holder.adapterPosition
            )

        }
    }

}
