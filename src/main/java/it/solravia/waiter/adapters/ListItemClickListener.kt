/*
 * Forwards a tap on a list row to the adapter's optional onItemClick callback with the filtered
 * item and its position, skipping holders without a position.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

internal class ListItemClickListener(private val holder: ProductsAdapter.ListViewHolder)
    : View.OnClickListener {

    override fun onClick(view: View) {
        if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onItemClick?.invoke(
            holder.adapter.filteredDataList[holder.adapterPosition],
            holder.adapterPosition
        )
    }

}
