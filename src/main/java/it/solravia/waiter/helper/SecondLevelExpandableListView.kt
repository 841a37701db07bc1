/*
 * Replaces the height spec on every measure pass with an AT_MOST bound as large as a MeasureSpec
 * allows, while keeping the parent's width spec.
 */
package it.solravia.waiter.helper

import android.content.Context
import android.view.View
import android.widget.ExpandableListView

/**
 * ExpandableListView shown as a child row of OrderAdapter. Inside another list it would get the
 * height of a single row, so it measures itself at the full height of its rows instead.
 */
class SecondLevelExpandableListView(context: Context) : ExpandableListView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Integer.MAX_VALUE shr 2 is the largest size a MeasureSpec can carry.
        val fullHeightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        // Under AT_MOST the list sums its rows' heights up to that bound, so expanding or
        // collapsing groups changes the height it reports.
        super.onMeasure(widthMeasureSpec, fullHeightSpec)
    }
}
