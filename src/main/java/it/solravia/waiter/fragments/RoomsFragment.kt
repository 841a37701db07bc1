/*
 * Shows the rooms fetched from the server in a RecyclerView that switches between a one-column
 * list and a three-column grid, and remembers the choice in shared preferences under
 * "rooms_gridlist". onCreateView builds the view tree once and reuses it. It makes a tapped room
 * open the room screen with that room's JSON as an argument, and it starts a fetch while no list
 * is held. refreshAction hides the list and shows a progress bar, then calls Api.rooms.getRooms on
 * a background thread. Back on the UI thread it either fills the adapter and scrolls to the top,
 * or shows the refresh button again. The options menu toggles the layout or refreshes, and the
 * home indicator is set to a logout icon on view creation and on each resume.
 */
package it.solravia.waiter.fragments

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.navigation.findNavController

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray

import it.solravia.waiter.R
import it.solravia.waiter.adapters.RoomAdapter
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.DataManager
import it.solravia.waiter.helper.StateManager

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RoomsFragment : Fragment() {

    companion object {
        fun newInstance(): RoomsFragment {
            return RoomsFragment()
        }
    }

    private val TAG = RoomsFragment::class.java.simpleName
    /**
     * Inflated only while null, so later onCreateView calls return the same view tree, along with
     * whatever the last fetch put in it.
     */
    private var rootView: View? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var smoothScroller: LinearSmoothScroller

    /**
     * Created with the fragment rather than the view, so its items outlive view recreation; it
     * starts empty until a fetch succeeds.
     */
    private var adapter = RoomAdapter(JsonArray())
    private lateinit var stateManager: StateManager
    private lateinit var prefs: SharedPreferences
    /**
     * Null means there is nothing to show yet, or the last fetch found no rooms, and onCreateView
     * then fetches. During a fetch it holds an empty array, so a view recreated mid-fetch does not
     * start another one.
     */
    var list: JsonArray? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_rooms, container, false)
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        val drawable = activity!!.resources.getDrawable(R.drawable.ic_logout_white_24dp, null)
        (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(drawable)
        stateManager = (activity!!.applicationContext as DataManager).stateManager
        prefs = StateManager.GetSharedPrefs(activity!!)
        // Only JSON-object items navigate; the whole object is serialized under the key "room",
        // not just its Idubicazione value.
        adapter.onItemClick = { data, position ->
            if (data.isJsonObject) {
                val obj = data.asJsonObject
                val r = obj.get("Idubicazione")
                if (r.asString != null) {
                    val b = Bundle()
                    b.putString("room", obj.toString())
                    // Navigation goes through the fragment's current view, so it is skipped when
                    // no view is attached.
                    if (view != null) {
                        view!!.findNavController().navigate(R.id.action_roomsFragment_to_roomFragment, b)
                    }
                }
            }
        }
        rootView?.findViewById<ImageView>(R.id.rooms_refresh)?.setOnClickListener {
            refreshAction()
        }

        // SNAP_TO_START aligns the target item with the top edge, so scrolling to position 0 after
        // a refresh lands exactly at the start.
        this.smoothScroller = object : LinearSmoothScroller(this.activity!!) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START

            }
        }
        // Both managers are rebuilt on every view creation, and one is attached right below.
        // changeLayoutManager and onCreateOptionsMenu compare by identity against these fields, so
        // the recycler must always hold one of these two instances.
        linearLayoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        gridLayoutManager = GridLayoutManager(activity!!, 3)
        // "list" selects the linear layout, and any other stored value selects the grid.
        if (prefs.getString("rooms_gridlist", null) != null) {
            if (prefs.getString("rooms_gridlist", null) == "list") {
                rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager = linearLayoutManager
                adapter.setType(RoomAdapter.LIST)
            } else {
                rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager = gridLayoutManager
                adapter.setType(RoomAdapter.GRID)
            }
        } else {
            // No saved preference yet: default to the list layout
            rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager = linearLayoutManager
            prefs.edit().putString("rooms_gridlist", "list").apply()
            adapter.setType(RoomAdapter.LIST)
        }
        rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.adapter = adapter
        if (list == null) {
            refreshAction()
        }
        return rootView
    }

    /**
     * Both the refresh button and the refresh menu item land here; the visible progress bar
     * doubles as an in-progress flag.
     */
    fun refreshAction() {
        // A refresh is already running while the progress bar is shown
        if (rootView?.findViewById<ProgressBar>(R.id.rooms_progressbar)?.visibility == View.VISIBLE)
            return
        rootView?.findViewById<ProgressBar>(R.id.rooms_progressbar)?.visibility = View.VISIBLE
        rootView?.findViewById<ImageView>(R.id.rooms_refresh)?.visibility = View.GONE
        rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.visibility = View.GONE
        list = JsonArray()
        // The API call starts on a background thread, and each result is posted back with uiThread
        // before views or list are touched.
        doAsync {
            Api.rooms.getRooms(activity!!, object : Api.ApiListener {
                override fun OnSuccess(success: ApiResponse) {
                    uiThread {
                        if (success.Result != null) {
                            // Only a "rooms" member that is a JSON array counts. For example,
                            // {"rooms":{}} or a missing "rooms" falls through to the fallback
                            // below.
                            if (success.Result!!.has("rooms") && success.Result!!.get("rooms").isJsonArray) {
                                val obj = success.Result!!.get("rooms")
                                val res = obj.asJsonArray
                                if (res != null) {
                                    // An empty array sets list to null but leaves the adapter's
                                    // previous items in place, while the recycler is still made
                                    // visible.
                                    if (res.size() > 0) {
                                        list = res
                                        adapter.setList(res)
                                    } else {
                                        list = null
                                    }
                                    rootView?.findViewById<ProgressBar>(R.id.rooms_progressbar)?.visibility = View.GONE
                                    rootView?.findViewById<ImageView>(R.id.rooms_refresh)?.visibility = View.GONE
                                    rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.visibility =
                                            View.VISIBLE
                                    // The target is reset before every start because a
                                    // LinearSmoothScroller keeps its last target position.
                                    smoothScroller.targetPosition = 0
                                    rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager?.startSmoothScroll(
                                            smoothScroller
                                    )
                                    // Returning here skips the fallback that would put list back
                                    // to null and show the refresh button.
                                    return@uiThread
                                }
                            }
                        }
                        // Without a rooms array the spinner stops and refresh is offered; list
                        // goes back to null, so the next view creation fetches again.
                        list = null
                        rootView?.findViewById<ProgressBar>(R.id.rooms_progressbar)?.visibility = View.INVISIBLE
                        rootView?.findViewById<ImageView>(R.id.rooms_refresh)?.visibility = View.VISIBLE
                    }
                }

                override fun OnFailure(error: ApiResponse) {
                    uiThread {
                        // A fragment that has left its activity shows no dialog.
                        if (activity == null) return@uiThread
                        // An empty or missing server message falls back to the generic server
                        // error string.
                        val s = if (error.message.isNullOrEmpty())
                            getString(R.string.error_server)
                        else
                            error.message!!
                        CFAlertDialog.Builder(activity!!)
                                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                .setTitle(getString(R.string.error))
                                .setMessage(s)
                                .setTextGravity(1)
                                .addButton(
                                        getString(R.string.ok), -1, -1,
                                        CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                })
                                .onDismissListener(DialogInterface.OnDismissListener {
                                    // Runs however the dialog closes, by the OK button or
                                    // otherwise. The adapter is emptied here, but list keeps the
                                    // empty array set at the start of refreshAction, so a
                                    // recreated view does not fetch again on its own. A new fetch
                                    // then needs a refresh tap.
                                    rootView?.findViewById<ProgressBar>(R.id.rooms_progressbar)?.visibility = View.INVISIBLE
                                    rootView?.findViewById<ImageView>(R.id.rooms_refresh)?.visibility = View.VISIBLE
                                    adapter.setList(JsonArray())
                                })
                                .show()
                    }
                }
            })
        }
    }

    /**
     * Any manager other than the linear one counts as grid. The new layout is stored in prefs and
     * passed to the adapter, so the next onCreateView restores it.
     */
    private fun changeLayoutManager(item: MenuItem) {
        val manager = rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager
        if (manager == linearLayoutManager) {
            rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager = gridLayoutManager
            // The icon animates toward the layout that the next tap would select.
            item.icon = AnimatedVectorDrawableCompat.create(activity!!, R.drawable.avd_list_to_grid)?.apply { start() }
            prefs.edit().putString("rooms_gridlist", "grid").apply()
            adapter.setType(RoomAdapter.GRID)
        } else {
            rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager = linearLayoutManager
            item.icon = AnimatedVectorDrawableCompat.create(activity!!, R.drawable.avd_grid_to_list)?.apply { start() }
            prefs.edit().putString("rooms_gridlist", "list").apply()
            adapter.setType(RoomAdapter.LIST)
        }
    }

    /**
     * The icon shows the layout a tap would switch to: a grid icon while the list is shown, a list
     * icon otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.grids, menu)
        val item = menu.findItem(R.id.action_change_recycler_manager)
        if (item != null) {
            val manager = rootView?.findViewById<RecyclerView>(R.id.rooms_recyclerview)?.layoutManager
            if (manager == linearLayoutManager) {
                item.icon = activity!!.getDrawable(R.drawable.ic_grid_white_24dp)
            } else {
                item.icon = activity!!.getDrawable(R.drawable.ic_list_white_24dp)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_change_recycler_manager -> {
                changeLayoutManager(item)
                return true
            }
            R.id.action_refresh -> {
                refreshAction()
                return true
            }
            else -> {
            }
        }
        // Unhandled items, such as the home or logout button, go to the default handling.
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        // Sets the logout indicator again on every resume, so it is restored when this screen
        // comes back to the foreground.
        val drawable = activity!!.resources.getDrawable(R.drawable.ic_logout_white_24dp, null)
        (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(drawable)
    }
}
