/*
 * Reports a failed room refresh in an error dialog. Once the dialog is dismissed, the room screen
 * is returned to an idle state with an empty table list.
 */
package it.solravia.waiter.fragments

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import it.solravia.waiter.R
import it.solravia.waiter.helper.ApiResponse

/**
 * Shows the refresh error. The fragment is reached through task, not through the invoke argument.
 */
class RefreshActionFailureHandler(private val task: RefreshActionLambda, val error: ApiResponse) : Function1<RoomFragment, Unit> {
    override fun invoke(roomFragment: RoomFragment) {
        // Uses the API's message when it is non-empty, otherwise the generic server error string.
        var msg = task.fragment.getString(R.string.error_server)
        if (!error.message.isNullOrEmpty())
            msg = error.message!!

        CFAlertDialog.Builder(task.fragment.activity!!)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(task.fragment.getString(R.string.error))
                .setMessage(msg)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .addButton(task.fragment.getString(R.string.ok), -1, -1,
                        CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                        DialogDismissClickListener)
                .onDismissListener {
                    // Dismissal hides the spinner with INVISIBLE rather than GONE, so it keeps its
                    // layout space, and brings the refresh icon back.
                    task.fragment.rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility = View.INVISIBLE
                    task.fragment.rootView?.findViewById<ImageView>(R.id.room_refresh)?.visibility = View.VISIBLE
                    // The adapter receives an empty array, so rows from before the failed refresh
                    // are cleared.
                    task.fragment.adapter.setList(JsonArray())
                }
                .show()
    }

}
