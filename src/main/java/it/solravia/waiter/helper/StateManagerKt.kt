@file:JvmName("StateManagerKt")

package it.solravia.waiter.helper

import android.view.View

/**
 * GONE also becomes VISIBLE. VISIBLE becomes INVISIBLE, which keeps the layout space.
 */
fun View.toggleVisibility() {
    this.visibility = when{
        this.visibility == View.VISIBLE -> View.INVISIBLE
        else -> View.VISIBLE
    }
}
