/*
 * A stateless singleton, so every dialog can reuse the same instance as its dismiss listener.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface

object SbloccaDialogDismissListener : DialogInterface.OnDismissListener {
    /**
     * Dismissing the dialog runs no follow-up action.
     */
    override fun onDismiss(dialog: DialogInterface) {

    }
}
