package it.solravia.waiter.adapters

import android.view.View

internal class GridItemClickListener(private val holder: ProductsAdapter.GridViewHolder)
    : View.OnClickListener {

    override fun onClick(view: View) {
        // Reports the item at the holder's current adapter position in the filtered list.
        holder.adapter.onItemClick?.invoke(
            holder.adapter.filteredDataList[holder.adapterPosition],
            holder.adapterPosition
        )
    }

}
