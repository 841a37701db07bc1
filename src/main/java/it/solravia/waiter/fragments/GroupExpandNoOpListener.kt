/*
 * Holds a stateless singleton listener that any ExpandableListView can share; expanding a group
 * triggers no extra work.
 */
package it.solravia.waiter.fragments

import android.widget.ExpandableListView

/**
 * Expanding a group runs nothing; this shared instance only satisfies the listener interface.
 */
internal object GroupExpandNoOpListener : ExpandableListView.OnGroupExpandListener {
    override fun onGroupExpand(groupPosition: Int) {
    }
}
