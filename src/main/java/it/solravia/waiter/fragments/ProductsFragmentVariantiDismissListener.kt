/*
 * Dialog button handler that only dismisses the dialog; a null dialog throws.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface

internal object ProductsFragmentVariantiDismissListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
