// Stand-in for the SectionedRecyclerViewAdapter library: a section of item rows under an optional
// header row (present when the parameters name a header layout).
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class StatelessSection(internal val parameters: SectionParameters) {
    internal val hasHeader get() = parameters.headerResourceId != 0

    abstract fun getContentItemsTotal(): Int
    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    abstract fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?)
}
