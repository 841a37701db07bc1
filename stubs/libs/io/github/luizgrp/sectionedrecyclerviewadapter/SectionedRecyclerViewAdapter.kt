// Stand-in for the SectionedRecyclerViewAdapter library: one RecyclerView adapter over a list of
// sections, each showing its header row and then its item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = ArrayList<StatelessSection>()

    private fun StatelessSection.rows() = getContentItemsTotal() + if (hasHeader) 1 else 0

    fun addSection(section: StatelessSection) {
        sections.add(section)
    }

    fun notifyItemChangedInSection(section: StatelessSection, position: Int) {
        val start = sections.takeWhile { it !== section }.sumOf { it.rows() }
        notifyItemChanged(start + (if (section.hasHeader) 1 else 0) + position)
    }

    /** The section index and the position inside it, -1 for its header row. */
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        sections.forEachIndexed { index, section ->
            if (rest < section.rows()) return Pair(index, if (section.hasHeader) rest - 1 else rest)
            rest -= section.rows()
        }
        throw IndexOutOfBoundsException("Position $position")
    }

    override fun getItemCount() = sections.sumOf { it.rows() }

    // Two view types per section: 2 * index for its header, 2 * index + 1 for its items.
    override fun getItemViewType(position: Int): Int {
        val (index, inSection) = locate(position)
        return 2 * index + if (inSection < 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val header = viewType % 2 == 0
        val layout = if (header) section.parameters.headerResourceId else section.parameters.itemResourceId
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (header) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (index, inSection) = locate(position)
        if (inSection < 0) sections[index].onBindHeaderViewHolder(holder)
        else sections[index].onBindItemViewHolder(holder, inSection)
    }
}
