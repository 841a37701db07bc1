/*
 * Forwards a row tap to the adapter's optional onItemClick with the filtered item and its
 * position, skipping taps on unbound holders.
 */
package it.solravia.waiter.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class ItemClickListener(val holder: ProductsAdapter.ListViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (holder.adapterPosition != RecyclerView.NO_POSITION) holder.adapter.onItemClick?.invoke(holder.adapter.filteredDataList[holder.adapterPosition],holder.adapterPosition)
    }
}
