/*
 * Sends an unlock request for the given tables and then reloads the room view. On success, on the
 * UI thread, the progress bar is shown and the refresh icon, recycler view and action buttons are
 * hidden. A second later fragment.refreshAction(false, true) reloads the rooms, and the libera
 * button returns in place of its spinner. On failure an alert shows the server message or a
 * generic error, and the libera button is restored only when that dialog is dismissed.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface
import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * tables is passed unchanged to Api.rooms.unlockTables as the set of tables to free.
 */
class SbloccaActionDoLambda(private val fragment: RoomFragment, private val tables: JsonArray) : (AnkoAsyncContext<RoomFragment>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<RoomFragment>) {
        Api.rooms.unlockTables(fragment.activity!!, tables, object : Api.ApiListener {
            override fun OnSuccess(success: ApiResponse) {
                async.uiThread {
                    /**
                     * mostro il caricamento e nascondo il recyclerview
                     */
                    fragment.rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility = View.VISIBLE
                    fragment.rootView?.findViewById<ImageView>(R.id.room_refresh)?.visibility = View.GONE
                    fragment.rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.visibility = View.GONE
                    fragment.rootView?.findViewById<CardView>(R.id.room_action_buttons)?.visibility = View.GONE
                    // The Handler is created inside uiThread, so it binds to the main looper and
                    // the delayed block also runs there; the reload starts after 1000 ms.
                    Handler().postDelayed(
                            {
                                fragment.refreshAction(false, true)
                                // The libera button and its spinner are swapped back only after
                                // the reload is started, so the button stays hidden through the
                                // whole delay.
                                fragment.rootView?.findViewById<Button>(R.id.room_btn_libera)?.visibility = View.VISIBLE
                                fragment.rootView?.findViewById<ProgressBar>(R.id.room_btn_libera_progress)?.visibility = View.GONE
                            },
                            1000
                    )
                }
            }

            // On failure only the libera button and its spinner change, so the current list
            // remains on screen.
            override fun OnFailure(error: ApiResponse) {
                async.uiThread {
                    // A null or empty message falls back to R.string.error_server; for example, a
                    // failure whose message is "" shows the generic server error.
                    val message = if (error.message != null && error.message!!.isNotEmpty()) error.message as String else fragment.getString(R.string.error_server)
                    CFAlertDialog.Builder(fragment.activity!!)
                            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                            .setTitle(fragment.getString(R.string.error))
                            .setMessage(message)
                            .setTextGravity(Gravity.CENTER_HORIZONTAL)
                            .addButton(fragment.getString(R.string.ok),
                                    -1,
                                    -1,
                                    CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                    DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
                            )
                            .onDismissListener(DialogInterface.OnDismissListener {
                                // Restoring the button in the dismiss listener covers both the OK
                                // button and any other way the dialog gets closed.
                                fragment.rootView?.findViewById<Button>(R.id.room_btn_libera)?.visibility = View.VISIBLE
                                fragment.rootView?.findViewById<ProgressBar>(R.id.room_btn_libera_progress)?.visibility = View.GONE
                            })
                            .show()
                }
            }
        })
    }
}
