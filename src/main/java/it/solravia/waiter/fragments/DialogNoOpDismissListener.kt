/*
 * Dismiss listener that ignores the event and leaves the dialog untouched.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface

internal object DialogNoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // noop
    }
}
