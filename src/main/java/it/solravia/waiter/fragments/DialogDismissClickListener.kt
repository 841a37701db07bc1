package it.solravia.waiter.fragments

import android.content.DialogInterface

/**
 * Closes the dialog whichever button was pressed.
 */
internal object DialogDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
