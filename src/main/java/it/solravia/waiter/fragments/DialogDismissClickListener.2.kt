package it.solravia.waiter.fragments

import android.content.DialogInterface

/**
 * Stateless singleton shared by every error dialog's OK button; assumes di is non-null.
 */
object DialogDismissClickListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, which: Int) {
        di!!.dismiss()
    }
}
