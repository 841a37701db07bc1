/*
 * Loads the room map for the fragment's location in the background and applies it on the UI
 * thread. When invoked with an Anko async context, it calls Api.rooms.getRoomMap. On success each
 * table object is marked unselected, appended to the fragment's list and passed to the adapter;
 * the loading and refresh views are then hidden, the recycler view is shown and
 * fragment.refreshButton() is called. On failure the spinner is hidden, the refresh icon is shown
 * and the error goes to RefreshActionFailureHandler.
 */
package it.solravia.waiter.fragments

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import it.solravia.waiter.R
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * toUp decides whether the list scrolls back to its first position once the new data is shown.
 */
class RefreshActionLambda(val fragment: RoomFragment, private val toUp: Boolean) : (AnkoAsyncContext<RoomFragment>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<RoomFragment>) {
        Api.rooms.getRoomMap(fragment.activity!!, fragment.idUbicazione, object : Api.ApiListener {
            override fun OnSuccess(success: ApiResponse) {
                async.uiThread {
                    // A result without a roomMap key leaves every view as it was, so the progress
                    // bar stays on screen.
                    if (success.Result != null && success.Result!!.has("roomMap")) {
                        val roomMap = success.Result!!["roomMap"].asJsonArray
                        if (roomMap != null) {
                            if (roomMap.size() > 0) {
                                // Items are appended to the list already held by the fragment
                                // rather than replacing it.
                                for (item in roomMap) {
                                    val tavolo = item.asJsonObject
                                    // Each table gets selected=false, so a fresh load starts with
                                    // no table chosen.
                                    tavolo?.addProperty("selected", false)
                                    fragment.list!!.add(tavolo)
                                }
                                fragment.adapter.setList(fragment.list)
                            } else {
                                // An empty map sets the list to null instead of an empty list, and
                                // the adapter is not given anything in this case.
                                fragment.list = null
                            }
                            fragment.rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility = View.GONE
                            fragment.rootView?.findViewById<ImageView>(R.id.room_refresh)?.visibility = View.GONE
                            fragment.rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.visibility = View.VISIBLE
                            if (toUp) {
                                // The shared scroller's target is set to 0 before it is started,
                                // so the scroll always ends at the top row.
                                fragment.smoothScroller.targetPosition = 0
                                fragment.rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager?.startSmoothScroll(fragment.smoothScroller)
                            }
                            fragment.refreshButton()
                        }
                    }
                }
            }

            override fun OnFailure(error: ApiResponse) {
                async.uiThread {
                    fragment.rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility = View.GONE
                    // On failure the refresh icon is shown in place of the progress bar, and the
                    // error dialog tells why.
                    fragment.rootView?.findViewById<ImageView>(R.id.room_refresh)?.visibility = View.VISIBLE
                    RefreshActionFailureHandler(this@RefreshActionLambda, error)(fragment)
                }
            }
        })
    }
}
