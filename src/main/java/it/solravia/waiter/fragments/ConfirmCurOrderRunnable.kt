/*
 * Sends the current cart as an addition to the booking of the first table, and switches the
 * products screen between its loading and list states around the request. run() first hides the
 * list behind a spinner. Only when fragment.tables holds a first entry with a non-null IdPrenota
 * does it hand StateManager.curOrder to Api.orders.addToOrder on a background thread. Success
 * empties the cart and returns to the room after 2000 ms, while failure shows an alert whose
 * dismissal brings the list back with the panel expanded. Without a booking id the spinner is
 * removed at once and nothing is sent.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import it.solravia.waiter.MainActivity
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.StateManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class ConfirmCurOrderRunnable ( private val fragment: ProductsFragment): Runnable
{
    override fun run()
    {
        // These three changes put the screen in its loading state; the failure and no-booking
        // paths undo them, while success leaves the spinner up until the room is shown.
        fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.VISIBLE
        fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
        fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.GONE

        // quindi se ho già un id di prenotazione della stanza/tavolo uso appunto quella è confermo
        fragment.tables?.let {
            // Only the first table is consulted; an empty array, a missing IdPrenota key or a JSON
            // null value falls through to the restore at the end of run().
            if (it.size() > 0)
            {
                val tavolo                    = it.first()
                if (tavolo.asJsonObject.has("IdPrenota"))
                {
                    val idPrenota       = tavolo.asJsonObject["IdPrenota"]
                    if (!idPrenota.isJsonNull)
                    {
                        val idPrenotaAsString = idPrenota.asString
                        // The request runs on the doAsync background thread, so each listener
                        // callback wraps its view work in uiThread.
                        fragment.doAsync {
                            val context = fragment.activity!!
                            Api.orders.addToOrder(context, idPrenotaAsString, StateManager.curOrder!!, object: Api.ApiListener
                            {
                                override fun OnSuccess(success: ApiResponse)
                                {
                                    // Handler() here binds to the main looper, because uiThread
                                    // runs this block on the main thread.
                                    uiThread {
                                        // Empty the SHOPPING CART
                                        StateManager.curOrder = ArrayList()
                                        // Return to the room after a delay
                                        Handler().postDelayed({
                                            // A fragment that has lost its activity after the
                                            // 2000 ms delay has already left the screen.
                                            val main = fragment.activity as? MainActivity
                                            main?.backToRoom()
                                        }, 2000)
                                    }
                                }

                                override fun OnFailure(error: ApiResponse)
                                {
                                    uiThread {
                                        // A non-empty server message replaces the generic text,
                                        // while a null or empty message keeps error_server.
                                        var errMsg          = fragment.getString(R.string.error_server)
                                        error.message?.let {
                                            if (!it.isEmpty())
                                                errMsg = it
                                        }
                                        val context = fragment.activity!!
                                        CFAlertDialog.Builder(context)
                                            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                            .setTitle(fragment.getString(R.string.error))
                                            .setMessage(errMsg)
                                            .setTextGravity(Gravity.CENTER_HORIZONTAL)
                                            .addButton(
                                                fragment.getString(R.string.ok),
                                                -1,
                                                -1,
                                                CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                                DialogInterface.OnClickListener { di, _ -> di.dismiss() }
                                            )
                                            .onDismissListener(DialogInterface.OnDismissListener { dialog ->
                                                fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.GONE
                                                fragment.rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
                                                // curOrder is not cleared on failure, so the cart
                                                // still holds the unsent items when the list
                                                // reappears.
                                                fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.VISIBLE
                                                fragment.rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                                            })
                                            .show()
                                    }
                                }
                            })
                        }
                        // Returning here skips the restore below, which would otherwise show the
                        // list beside the spinner while the request is still running.
                        return
                    }
                }
            }
        }
        // No booking to send to: the spinner goes and the list comes back.
        fragment.rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.GONE
        // The refresh icon, hidden at the start, stays hidden on this path too.
        fragment.rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.VISIBLE
    }
}
