/*
 * Shows an alert for a failed ApiResponse and, once it is closed, puts the products screen back
 * into its list state. As a (ProductsFragment) -> Unit it can be passed around as a plain
 * function, and it takes the fragment, its strings and its views from outer.fragment.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import it.solravia.waiter.R
import it.solravia.waiter.helper.ApiResponse

internal class ConfirmPrevOrderFailure(private val outer: ConfirmPrevOrderRunnable, private val error : ApiResponse): (ProductsFragment) -> Unit
{
    override fun invoke(fragment: ProductsFragment)
    {
        // The server's message is used only when it is non-null and non-empty; otherwise the
        // generic error_server text is shown.
        var errMsg          = outer.fragment.getString(R.string.error_server)
        error.message?.let {
            if (!it.isEmpty())
                errMsg = it
        }
        val context = outer.fragment.activity!!
        CFAlertDialog.Builder(context)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
            .setTitle(outer.fragment.getString(R.string.error))
            .setMessage(errMsg)
            .setTextGravity(Gravity.CENTER_HORIZONTAL)
            .addButton(
                outer.fragment.getString(R.string.ok),
                -1,
                -1,
                CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                DialogInterface.OnClickListener { di, _ -> di.dismiss() }
            )
            .onDismissListener(DialogInterface.OnDismissListener { dialog ->
                outer.fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.GONE
                // Any dismissal, by the OK button or otherwise, hides the spinner and refresh
                // icon, shows the list and expands the sliding panel.
                outer.fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
                outer.fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.VISIBLE
                outer.fragment.rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            })
            .show()
    }
}
