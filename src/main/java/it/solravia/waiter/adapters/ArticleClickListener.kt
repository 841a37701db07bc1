/*
 * Handles a tap on an article row when the row's "articolo" value is non-null. In keyboard-variant
 * mode it increments the passed article's "qta" field. Otherwise it adds a copy of the row to the
 * StateManager cart and reads the cart count back for this article. In both cases it refreshes the
 * holder's count text and colour, then passes the current filtered item and position to the
 * adapter's onVariClick callback.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

class ArticleClickListener(val holder: ProductsAdapter.ListViewHolder, val row: JsonObject, val articolo:JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        if(row.has("articolo")) {
            row.get("articolo").let {
                if (!it.isJsonNull) {
                    // Keyboard variants only bump the local quantity; otherwise a copy of the row goes into the cart
                    if (holder.adapter.isVariantiTastiera) {

                        if (articolo.has("qta")) {
                            var qta: Int = articolo.get("qta").asInt
                            qta++
                            holder.countTxt.text = qta.toString()
                            articolo.addProperty("qta", qta)
                            // This condition holds only when qta is exactly zero, so a value going
                            // from -1 to 0 turns black while 0 to 1 uses the primary colour.
                            if(qta <= 0 && qta >= 0) {
                                holder.countTxt.setTextColor(holder.adapter.context.resources.getColor(R.color.black))
                            }else{
                                holder.countTxt.setTextColor(holder.adapter.context.resources.getColor(R.color.colorPrimary))
                            }
                        }
                    }else {


                        // Parsing the row's JSON text builds an independent object, so later edits
                        // to the row and to the cart entry stay separate.
                        StateManager.cartAdd(JsonParser().parse(row.toString()).asJsonObject)
                        if(articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                            // The displayed number comes from the cart's count for this idarticolo
                            // after the add, not from a local counter.
                            val qta: Int = StateManager.cartCountArticolo(articolo.get("idarticolo").asInt)
                            holder.countTxt.text = qta.toString()
                            if(qta > 0) {
                                holder.countTxt.setTextColor(holder.adapter.context.resources.getColor(R.color.colorPrimary))
                            }else{
                                holder.countTxt.setTextColor(holder.adapter.context.resources.getColor(R.color.black))
                            }
                        }
                    }
                    // A holder that is not bound reports NO_POSITION (-1), and indexing
                    // filteredDataList with it would throw.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onVariClick?.invoke(holder.adapter.filteredDataList[holder.adapterPosition], holder.adapterPosition) }
            }
        }
    }
}
