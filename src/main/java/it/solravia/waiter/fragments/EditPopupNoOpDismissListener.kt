/*
 * Defines a do-nothing dismiss listener as a stateless singleton, so sharing it carries nothing
 * from one dialog to the next.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface

/**
 * Dismissal needs no follow-up, so one shared instance serves every dialog.
 */
internal object EditPopupNoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
    }
}
