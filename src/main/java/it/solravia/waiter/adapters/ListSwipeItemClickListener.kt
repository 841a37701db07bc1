/*
 * Toggles a list row's swipe layout open or closed with animation, then passes the row's filtered
 * item and position to the adapter's onItemClick callback.
 */
package it.solravia.waiter.adapters

import android.view.View

internal class ListSwipeItemClickListener(private val holder: ProductsAdapter.ListViewHolder)
    : View.OnClickListener {

    override fun onClick(view: View) {
        if (holder.swipeLayout.isOpened) {
            holder.swipeLayout.close(true)
        } else holder.swipeLayout.open(true)
        holder.adapter.onItemClick?.invoke(
            holder.adapter.filteredDataList[holder.adapterPosition],
            holder.adapterPosition
        )
    }

}
