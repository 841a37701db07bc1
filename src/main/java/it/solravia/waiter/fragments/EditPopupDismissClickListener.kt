/*
 * One stateless instance closes whatever dialog it is attached to, so any number of buttons can
 * share it.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface

internal object EditPopupDismissClickListener : DialogInterface.OnClickListener {
    /**
     * Any button closes the dialog; which button was pressed is ignored.
     */
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
