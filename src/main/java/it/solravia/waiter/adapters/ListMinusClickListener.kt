/*
 * Handles the minus button of a list row in two modes, chosen by the adapter's isVariantiTastiera
 * flag. In that mode it only decrements the qta value stored on articolo and shows it. Otherwise
 * it removes the row from the shared cart and shows the cart total for the item's idarticolo.
 * Either way, the adapter's onMinusClick callback is then notified.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonObject
import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

internal class ListMinusClickListener(
    private val holder: ProductsAdapter.ListViewHolder,
    private val row: JsonObject,
    private val articolo: JsonObject
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (row.has("articolo") && !row.get("articolo").isJsonNull) {
            // In variant-keyboard mode only the local quantity changes, not the cart
            if (holder.adapter.isVariantiTastiera) {
                if (articolo.has("qta")) {
                    var qta = articolo.get("qta").asInt
                    // Decrementing is allowed down to -1: for example, 1 becomes 0 (black), 0
                    // becomes -1, and at -1 further taps change nothing.
                    if (qta > -1) {
                        qta -= 1
                        holder.countTxt.text = qta.toString()
                        articolo.addProperty("qta", qta)
                        // Any non-zero quantity, negative ones included, is shown in the primary
                        // colour.
                        if (qta > 0 || qta < 0) {
                            holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                        } else {
                            holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                        }
                    }
                }
            } else {
                StateManager.cartDel(row)

                if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                    val cartCount = StateManager.cartCountArticolo(articolo.get("idarticolo").asInt)
                    holder.countTxt.text = cartCount.toString()
                    if (cartCount > 0) {
                        holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.colorPrimary))
                    } else {
                        holder.countTxt.setTextColor(holder.countTxt.context.resources.getColor(R.color.black))
                        // When the cart total reaches zero, the swipe layout is closed with
                        // animation.
                        holder.swipeLayout.close(true)
                    }
                }
            }
            if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onMinusClick?.invoke(
                holder.adapter.filteredDataList[holder.adapterPosition],
                holder.adapterPosition
            )

        }
    }

}
