/*
 * Dialog dismiss listener whose callback does nothing when the dialog closes.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface

internal object VariantiTastieraDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {}
}
