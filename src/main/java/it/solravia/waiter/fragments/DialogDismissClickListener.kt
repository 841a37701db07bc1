package it.solravia.waiter.fragments

import android.content.DialogInterface

/**
 * Closes the dialog whichever button was pressed.
 * Stateless singleton shared by every error dialog's OK button; assumes di is non-null.
 */
internal object DialogDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di!!.dismiss()
    }
}
