/*
 * Toggles a grid cell's swipe layout open or closed, with animation, on each tap, then forwards
 * the tap to the adapter's onItemClick callback if the holder still has a position.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

internal class GridSwipeItemClickListener(private val holder: ProductsAdapter.GridViewHolder)
    : View.OnClickListener {

    override fun onClick(view: View) {

        if (holder.swipeLayout.isOpened) {
            holder.swipeLayout.close(true)
        } else holder.swipeLayout.open(true)
        if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onItemClick?.invoke(
            holder.adapter.filteredDataList[holder.adapterPosition],
            holder.adapterPosition
        )
    }

}
