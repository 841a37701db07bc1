/*
 * Shows an error alert after a failed products refresh, using the server's message or else the
 * generic error_server text. When the alert is dismissed, the screen returns to an idle state with
 * the refresh icon shown and an empty product list.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import it.solravia.waiter.R
import it.solravia.waiter.helper.ApiResponse

internal class RefreshErrorDialog(private val listener: ProductsFragmentRefreshProductsListener, private val error: ApiResponse) : (ProductsFragment) -> Unit
{
    override fun invoke(fragment: ProductsFragment)
    {
        // The fragment argument is not used; every string, the activity and all views are reached
        // through listener.owner.fragment.
        var errore = listener.owner.fragment.getString(R.string.error_server)

        if (!error.message.isNullOrEmpty())
            errore = error.message!!

        CFAlertDialog.Builder(listener.owner.fragment.activity!!)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(listener.owner.fragment.getString(R.string.error))
                .setMessage(errore)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .addButton(listener.owner.fragment.getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
                .onDismissListener(DialogInterface.OnDismissListener {
                    // This listener also fires after the OK button's dismiss, so tapping OK hides
                    // the spinner, shows the refresh icon and empties the adapter.
                    listener.owner.fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.INVISIBLE
                    listener.owner.fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.VISIBLE
                    listener.owner.fragment.adapter.setList(JsonArray())
                })
                .show()
    }
}
