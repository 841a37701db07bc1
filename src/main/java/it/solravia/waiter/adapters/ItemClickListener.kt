package it.solravia.waiter.adapters

import android.view.View

class ItemClickListener(val holder: ProductsAdapter.ListViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The position is read at click time and indexes the filtered list.
        holder.adapter.onItemClick?.invoke(holder.adapter.filteredDataList[holder.adapterPosition],holder.adapterPosition)
    }
}
