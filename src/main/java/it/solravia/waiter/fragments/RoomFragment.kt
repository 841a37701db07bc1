/*
 * Shows the places of one room or section as a selectable list or grid and lets the user lock,
 * free or order on the selected ones. onCreateView parses the room JSON from the navigation
 * arguments, wires the adapter's click handler, restores the per-room list or grid choice from
 * shared preferences and starts a refresh. Taps then change the adapter's selection, and
 * refreshButton recomputes which action buttons are enabled. Each action hides its button behind a
 * progress bar, builds a JSON array from adapter.selected and, usually after a dialog, hands the
 * work to doAsync or navigates, so the selection in the adapter is the state every path shares.
 */
package it.solravia.waiter.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.navigation.findNavController

import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import it.solravia.waiter.R
import it.solravia.waiter.adapters.RoomAdapter
import it.solravia.waiter.helper.Constants
import it.solravia.waiter.helper.DataManager
import it.solravia.waiter.helper.StateManager

import org.jetbrains.anko.doAsync

import pl.polak.clicknumberpicker.ClickNumberPickerView

class RoomFragment : Fragment() {

    /**
     * Used only by the Log.i calls, each of which runs only when Constants.DEBUG is true.
     */
    private val TAG = RoomFragment::class.java.simpleName

    /**
     * Parsed from the "room" argument in onCreateView; stays null when the fragment has no
     * arguments.
     */
    private var room: JsonObject? = null
    /**
     * Kept across onCreateView calls, so a fragment returning from the back stack reuses its
     * inflated view instead of inflating again.
     */
    internal var rootView: View? = null
    /**
     * Null until the first refreshAction, which replaces it with an empty array; onCreateView
     * passes list == null as toUp, so only the first creation refreshes with toUp true.
     */
    internal var list: JsonArray? = null
    private lateinit var stateManager: StateManager
    /**
     * Read from the room's "Idubicazione"; the layout preference key is built from it, so it must
     * be set before that lookup in onCreateView or the lateinit access throws.
     */
    internal lateinit var idUbicazione: String

    /**
     * Starts empty; it owns the selection state that refreshButton and every action read through
     * adapter.selected.
     */
    internal var adapter = RoomAdapter(JsonArray())

    /**
     * Snaps its target to the top edge of the list, since getVerticalSnapPreference returns
     * SNAP_TO_START.
     */
    internal lateinit var smoothScroller: LinearSmoothScroller
    /**
     * Both managers are created once per onCreateView; changeLayoutManager compares the
     * RecyclerView's current manager with this one to decide which way to switch.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Holds "list" or "grid" under "room_gridlist_" plus idUbicazione, one entry per room.
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Only the first call inflates; later calls return the same view with its children and
        // listeners rebound below.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_room, container, false)

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)

        // The application context is cast to DataManager, so the app class must be one; otherwise
        // this throws ClassCastException.
        stateManager = requireActivity().applicationContext.run {
            (this as DataManager).stateManager
        }
        prefs = StateManager.run { GetSharedPrefs(requireActivity()) }

        val args = arguments
        if (args != null) {
            // Both newInstance and the section click put a JSON string under the "room" key that
            // this reads.
            val nArgs = RoomFragmentArgs.fromBundle(args)
            // The argument must parse as a JSON object; asJsonObject throws otherwise.
            room = JsonParser().parse(nArgs.room).asJsonObject
            room?.run {
                // Without this key idUbicazione stays uninitialised, and the preference lookup
                // below would fail.
                if (has("Idubicazione"))
                    idUbicazione = get("Idubicazione").asString
                if (has("Nome"))
                    (requireActivity() as AppCompatActivity).supportActionBar?.run {
                        // The name is lowercased, then only its first character upper-cased: "SALA
                        // GRANDE" becomes "Sala grande".
                        title = get("Nome").asString
                            .toLowerCase()
                            .capitalize()
                    }
            }
        }

        // item is the tapped JSON element and i its adapter position. GestionePosti 1 marks a
        // section that opens in a new instance of this fragment; any other value is a single place
        // toggled in the selection; items without the key do nothing.
        adapter.onItemClick = { item, i ->
            if (Constants.DEBUG) {
                Log.i(TAG, item::class.simpleName + "\n" + item)
            }
            val node = item.asJsonObject
            if (node != null) {
                if (node.has("GestionePosti")) {
                    if (node["GestionePosti"].asInt == 1) {
                        // Sezioni
                        if (node["Idubicazione"].asString != null) {
                            // The whole section object is passed as the new "room", so the next
                            // fragment keys its title and layout on the section's own
                            // Idubicazione.
                            val arg = Bundle().apply {
                                putString("room", node.toString())
                            }
                            view?.findNavController()?.navigate(R.id.action_roomFragment_self, arg)
                        }
                    } else {
                        // Singolo Tavolo/Posto
                        adapter.toggleSelect(i)
                        // IdPrenota 0 or JSON null means the place has no booking, so only this
                        // place's selection changes.
                        if (node.has("IdPrenota") && !node["IdPrenota"].isJsonNull
                            && node["IdPrenota"].asInt != 0) {
                            // Se è collegato ad una prenotazione, allinea la selezione dei tavoli/posti collegati

                            val nodeIdPrenota = node["IdPrenota"].asInt
                            // Read after toggleSelect, so this is the clicked place's new state,
                            // which the linked places are brought in line with.
                            val nodeSelectedStatus = node["selected"].asBoolean
                            // Example: places A, B, C share IdPrenota 7 and none is selected;
                            // tapping A selects it, then B and C differ from true and are toggled,
                            // while A already matches and is left alone.
                            for (item in adapter.items) {
                                val itemObj = item.asJsonObject
                                if (itemObj.has("IdPrenota") && !itemObj["IdPrenota"].isJsonNull) {
                                    val itemIdPrenota = itemObj["IdPrenota"].asInt
                                    // A place with no "selected" value counts as unselected.
                                    val itemSelectedStatus = if (itemObj.has("selected") && !itemObj["selected"].isJsonNull) itemObj["selected"].asBoolean else false
                                    if (itemIdPrenota == nodeIdPrenota && itemSelectedStatus != nodeSelectedStatus)
                                        adapter.toggleSelect(adapter.items.indexOf(item))
                                }
                            }

                        }
                        // Runs once after the clicked place and all its linked places have
                        // changed, so the buttons reflect the final selection.
                        refreshButton()
                    }
                }
            }
        }

        rootView?.findViewById<ImageView>(R.id.room_refresh)?.setOnClickListener {
            refreshAction()
        }

        smoothScroller = object : LinearSmoothScroller(requireActivity()) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }

        linearLayoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        gridLayoutManager = GridLayoutManager(requireActivity(), 3)
        // Three cases: stored "list" gives the linear layout, any other stored value gives the
        // grid, and no stored value gives the list and writes "list" so the key exists from then
        // on.
        if (prefs.getString("room_gridlist_${idUbicazione}", null) != null) {
            if (prefs.getString("room_gridlist_${idUbicazione}", null) == "list") {
                rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager = linearLayoutManager
                adapter.setType(RoomAdapter.LIST)
            } else {
                rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager = gridLayoutManager
                adapter.setType(RoomAdapter.GRID)
            }
        } else {
            rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager = linearLayoutManager
            prefs.edit().putString("room_gridlist_${idUbicazione}", "list").apply()
            adapter.setType(RoomAdapter.LIST)
        }

        // Attached after setType so the first binding already uses the chosen item type.
        rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.adapter = adapter

        rootView?.findViewById<Button>(R.id.room_btn_blocca)?.setOnClickListener {
            bloccaAction()
        }
        rootView?.findViewById<Button>(R.id.room_btn_libera)?.setOnClickListener {
            sbloccaAction()
        }
        rootView?.findViewById<Button>(R.id.room_btn_ordina)?.setOnClickListener {
            ordinaAction()
        }

        // nocheck stays false, so this is skipped if the progress bar is already showing.
        refreshAction(list == null)

        return rootView
    }

    /**
     * Visibility of the progress bar acts as the busy flag: while it shows, further refreshes
     * return early unless nocheck is true. The list, refresh icon and action buttons are hidden
     * until the task is done, and list is reset to an empty array before the task starts.
     */
    fun refreshAction(toUp: Boolean = true, nocheck: Boolean = false) {
        if (!nocheck && rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility == View.VISIBLE)
            return

        rootView?.findViewById<ProgressBar>(R.id.room_progressbar)?.visibility = View.VISIBLE
        rootView?.findViewById<ImageView>(R.id.room_refresh)?.visibility = View.GONE
        rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.visibility = View.GONE
        rootView?.findViewById<CardView>(R.id.room_action_buttons)?.visibility = View.GONE


        list = JsonArray()

        // doAsync runs the task on a background thread; it receives this fragment and the toUp
        // flag.
        doAsync(task = RefreshActionLambda(this@RoomFragment, toUp))
    }

    /**
     * Derives the three action buttons' enabled state from the current selection and the Stato of
     * each selected place.
     */
    internal fun refreshButton() {
        val selected = adapter.selected

        // With nothing selected, the action card is hidden and each button is put back to its idle
        // form: visible, disabled, progress bar gone.
        if (selected.size() == 0) {
            rootView?.findViewById<CardView>(R.id.room_action_buttons)?.visibility = View.GONE
            rootView?.findViewById<Button>(R.id.room_btn_blocca)?.isEnabled = false
            rootView?.findViewById<Button>(R.id.room_btn_blocca)?.visibility = View.VISIBLE
            rootView?.findViewById<ProgressBar>(R.id.room_btn_blocca_progress)?.visibility = View.GONE
            rootView?.findViewById<Button>(R.id.room_btn_ordina)?.isEnabled = false
            rootView?.findViewById<Button>(R.id.room_btn_ordina)?.visibility = View.VISIBLE
            rootView?.findViewById<ProgressBar>(R.id.room_btn_ordina_progress)?.visibility = View.GONE
            rootView?.findViewById<Button>(R.id.room_btn_libera)?.isEnabled = false
            rootView?.findViewById<Button>(R.id.room_btn_libera)?.visibility = View.VISIBLE
            rootView?.findViewById<ProgressBar>(R.id.room_btn_libera_progress)?.visibility = View.GONE
        } else {
            rootView?.findViewById<CardView>(R.id.room_action_buttons)?.visibility = View.VISIBLE

            // Stato 0 is free; any other Stato is non-free; 100, 200 and 300 are booked. A place
            // without Stato falls into none of the three lists.
            val free = selected.filter {
                val obj = it.asJsonObject
                if (obj.has("Stato")) {
                    val status = obj["Stato"].asInt
                    return@filter status == 0
                }
                return@filter false
            }
            val nonfree = selected.filter {
                val obj = it.asJsonObject
                if (obj.has("Stato")) {
                    val status = obj["Stato"].asInt
                    return@filter status != 0
                }
                return@filter false
            }
            val prenotazione = selected.filter {
                val obj = it.asJsonObject
                if (obj.has("Stato")) {
                    val status = obj["Stato"].asInt
                    return@filter (
                               status == 100   // Con prenotazione
                            || status == 200   // P.O.D. inserto
                            || status == 300   // P.O.D. arrivato
                            )
                }
                return@filter false
            }

            // Btn Blocca
            // -> Enabled if at least one free table
            var evalBlocca = free.isNotEmpty()

            // Btn Liberare
            // -> Enabled if at least one non-free table
            var evalLiberare = nonfree.isNotEmpty()

            // Btn Ordina
            // -> Enabled if prenotazione
            var evalOrdine = prenotazione.isNotEmpty()

            // Selezione mista di tavoli liberi e prenotati: nessuna azione
            if (evalBlocca && evalOrdine) {
                // A mix of free and booked places disables all three buttons, Libera included,
                // even though booked places count as non-free.
                evalOrdine = false
                evalBlocca = false
                evalLiberare = false
            }
            // Reaching here with evalOrdine true means evalBlocca is already false. Example:
            // IdPrenota 5 and 5 keeps Ordina and Libera enabled; 5 and 8 disables both.
            if (evalOrdine && selected.size() > 1) {
                // Con più tavoli, tutti devono avere lo stesso codice prenotazione
                var idprenota = 0
                for (item in selected) {
                    val obj = item.asJsonObject
                    // Places with a missing or null IdPrenota are skipped; an IdPrenota of 0
                    // leaves idprenota at 0, so it is treated as not yet seen.
                    if (obj.has("IdPrenota") && !obj["IdPrenota"].isJsonNull) {
                        val idp = obj["IdPrenota"].asInt
                        if (idprenota != 0 && idprenota != idp) {
                            evalLiberare = false
                            evalOrdine = false
                            break
                        }
                        if (idprenota == 0)
                            idprenota = idp
                    }
                }
            }


            rootView?.findViewById<Button>(R.id.room_btn_blocca)?.isEnabled = evalBlocca
            rootView?.findViewById<Button>(R.id.room_btn_ordina)?.isEnabled = evalOrdine
            rootView?.findViewById<Button>(R.id.room_btn_libera)?.isEnabled = evalLiberare
        }
    }

    /**
     * A hidden Blocca button means a lock is already under way, so a second tap does nothing.
     */
    private fun bloccaAction() {
        if (rootView?.findViewById<Button>(R.id.room_btn_blocca)?.visibility == View.GONE)
            return

        rootView?.findViewById<Button>(R.id.room_btn_blocca)?.visibility = View.GONE
        rootView?.findViewById<ProgressBar>(R.id.room_btn_blocca_progress)?.visibility = View.VISIBLE

        // One object per selected place carrying only its idubicazione, while qty adds up the
        // capacities to preset the picker.
        val tb = JsonArray()
        var qty = 0
        for (item in adapter.selected) {
            val selected = item.asJsonObject
            if (selected != null) {
                if (Constants.DEBUG) {
                    Log.i(TAG, "SEL: " + selected.toString())
                }
                val single = JsonObject()
                if (selected.has("Idubicazione"))
                    // The id is sent as a number here, while idUbicazione the field is read as a
                    // string.
                    single.addProperty("idubicazione",
                        selected["Idubicazione"].asInt)
                if (selected.has("Capacita"))
                    // Example: two places with Capacita 4 and 6 make qty 10, which becomes the
                    // picker's starting value.
                    qty += selected["Capacita"].asInt

                tb.add(single)
            }
        }

        // With no capacity at all there is nothing to preset, so the dialog is skipped and the
        // objects are sent without posti or note.
        if (qty > 0) {
            val view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_locktable, null, false)
            (view.findViewById(R.id.dialog_locktables_quantita_picker) as ClickNumberPickerView)
                    .setPickerValue(qty.toFloat())

            // Set by OK: the lock request then runs, and its own answer brings the button back.
            var locking = false
            // Bottom-sheet dialog with the picker and note field as header; OK sends the lock, and
            // cancel or any other dismissal restores the button.
            CFAlertDialog.Builder(requireActivity())
                    .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                    .setTextGravity(Gravity.CENTER_HORIZONTAL)
                    .setHeaderView(view)
                    .addButton(getString(R.string.ok), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.POSITIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, {dialog, which ->
                        val toLock = JsonArray()
                        for (item in tb) {
                            val table = item.asJsonObject ?: continue
                            // Every table gets the same picker total and the same note, not its
                            // own capacity. The objects in tb are changed in place and re-added to
                            // toLock.
                            table.addProperty("posti", view
                                    .findViewById<ClickNumberPickerView>(R.id.dialog_locktables_quantita_picker)
                                    .value.toInt())
                            table.addProperty("note", view
                                    .findViewById<EditText>(R.id.dialog_locktables_note_txt)
                                    .text.toString())
                            // toLock holds the same objects as tb, now carrying posti and note.
                            toLock.add(table)
                        }
                        // Set before dismiss, so the dismiss listener leaves the progress bar
                        // showing while the lock request runs.
                        locking = true
                        bloccaActionDo(toLock)
                        dialog.dismiss()
                    })
                .addButton(getString(R.string.cancel), -1, -1,
                            CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogDismissClickListener)
                        .onDismissListener {
                            // Reached on cancel or back without OK, so the button comes back and
                            // can be tapped again.
                            if (!locking) {
                                rootView?.findViewById<Button>(R.id.room_btn_blocca)?.visibility = View.VISIBLE
                                rootView?.findViewById<ProgressBar>(R.id.room_btn_blocca_progress)?.visibility = View.GONE
                            }
                        }
                        .show()
        } else {
            bloccaActionDo(tb)
        }
    }

    /**
     * Logs the payload in debug builds and hands it to a background task built with this fragment.
     */
    private fun bloccaActionDo(tb: JsonArray) {
        if (Constants.DEBUG) {
            Log.i(TAG, "bloccaActionDo: " + tb.toString())
        }
        doAsync(task = BloccaActionDoTask(this@RoomFragment, tb))
    }


    /**
     * Like bloccaAction, but each object also carries idPrenotazione, and keys whose values are
     * JSON null are left out.
     */
    private fun sbloccaAction() {
        if (rootView?.findViewById<Button>(R.id.room_btn_libera)?.visibility == View.GONE)
            return

        rootView?.findViewById<Button>(R.id.room_btn_libera)?.visibility = View.GONE
        rootView?.findViewById<ProgressBar>(R.id.room_btn_libera_progress)?.visibility = View.VISIBLE

        val tb = JsonArray()
        for (item in adapter.selected) {
            val selected = item.asJsonObject
            if (selected != null) {
                if (Constants.DEBUG) {
                    Log.i(TAG, "SEL: " + selected.toString())
                }
                val single = JsonObject()
                if (selected.has("Idubicazione") && !selected["Idubicazione"].isJsonNull)
                    single.addProperty("idubicazione", selected["Idubicazione"].asInt)
                if (selected.has("IdPrenota") && !selected["IdPrenota"].isJsonNull)
                    single.addProperty("idPrenotazione", selected["IdPrenota"].asInt)

                tb.add(single)
            }
        }

        // The confirm dialog is shown only when at least one place was collected.
        if (tb.size() > 0) {
            CFAlertDialog.Builder(requireActivity())
                    .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                    .setTitle(getString(R.string.LiberaSicuro))
                    .setMessage(getString(R.string.LiberaSicuroMsg))
                    .setTextGravity(Gravity.CENTER_HORIZONTAL)
                    .addButton(getString(R.string.ok), -1, -1,
                        CFAlertDialog.CFAlertActionStyle.POSITIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                        dialog.dismiss()
                        // Dismissed first, then the free request is handed to the background task.
                        sbloccaActionDo(tb)
                    }
                    .addButton(getString(R.string.cancel), -1, -1,
                        CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                        dialog.dismiss()
                        // Cancel restores the Libera button and hides its progress bar.
                        rootView?.findViewById<Button>(R.id.room_btn_libera)?.visibility = View.VISIBLE
                        rootView?.findViewById<ProgressBar>(R.id.room_btn_libera_progress)?.visibility = View.GONE
                    }
                    .onDismissListener(SbloccaDialogDismissListener)
                    .show()
        }
    }

    private fun sbloccaActionDo(tb: JsonArray) {
        doAsync(task = SbloccaActionDoLambda(this@RoomFragment, tb))
    }

    /**
     * Starts a fresh order: both StateManager order lists are emptied before the selected places
     * are passed on.
     */
    private fun ordinaAction() {
        if (rootView?.findViewById<Button>(R.id.room_btn_ordina)?.visibility == View.GONE)
            return

        StateManager.prevOrder = ArrayList()
        StateManager.curOrder = ArrayList()

        rootView?.findViewById<Button>(R.id.room_btn_ordina)?.visibility = View.GONE
        rootView?.findViewById<ProgressBar>(R.id.room_btn_ordina_progress)?.visibility = View.VISIBLE

        val t = Bundle().apply {
            // The whole selected array, serialised as a JSON string, is the "tables" argument of
            // the products screen.
            putString("tables", adapter.selected.toString())
        }
        view?.findNavController()?.navigate(R.id.action_roomFragment_to_productsFragment, t)

        // navigate returns straight away, so the button is shown again right after the call.
        rootView?.findViewById<Button>(R.id.room_btn_ordina)?.visibility = View.VISIBLE
        rootView?.findViewById<ProgressBar>(R.id.room_btn_ordina_progress)?.visibility = View.GONE
    }


    /**
     * Switches between the list and grid managers, plays the matching animated icon, stores the
     * new choice for this room and tells the adapter which item type to use.
     */
    private fun changeLayoutManager(item: MenuItem) {
        val mLayoutManager: RecyclerView.LayoutManager? = rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager
        if (mLayoutManager == linearLayoutManager) {
            rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager = gridLayoutManager
            item.icon = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.avd_list_to_grid)?.apply { start() }
            // Written per room, so the next onCreateView for this idUbicazione starts in the grid.
            prefs.edit().putString("room_gridlist_${idUbicazione}", "grid").apply()
            adapter.setType(RoomAdapter.GRID)
        } else {
            rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager = linearLayoutManager
            item.icon = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.avd_grid_to_list)?.apply { start() }
            prefs.edit().putString("room_gridlist_${idUbicazione}", "list").apply()
            adapter.setType(RoomAdapter.LIST)
        }
    }

    /**
     * The menu icon shows the layout a tap would switch to: the grid icon while the list is
     * showing, and the list icon otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.grids, menu)

        val item = menu.findItem(R.id.action_change_recycler_manager)
        if (item != null) {
            val mLayoutManager: RecyclerView.LayoutManager? = rootView?.findViewById<RecyclerView>(R.id.room_recyclerview)?.layoutManager
            if (mLayoutManager === linearLayoutManager) {
                item.icon = requireActivity().getDrawable(R.drawable.ic_grid_white_24dp)
            } else {
                item.icon = requireActivity().getDrawable(R.drawable.ic_list_white_24dp)
            }
        }
    }

    /**
     * Refresh from the menu uses refreshAction's defaults, so it is skipped while a refresh is
     * already running.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when (id) {
            R.id.action_change_recycler_manager -> {
                changeLayoutManager(item)
                true
            }
            R.id.action_refresh -> {
                refreshAction()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    companion object {
        /**
         * Builds the fragment with a "room" argument in the same shape the navigation actions
         * pass, so onCreateView reads it the same way.
         */
        fun newInstance(id: String): RoomFragment {
            val intent = RoomFragment()
            Bundle().apply {
                // onCreateView reads the room argument through RoomFragmentArgs: a room object
                // holding only its Idubicazione.
                putString("room", JsonObject().apply { addProperty("Idubicazione", id) }.toString())

                // Assigned inside apply, so the bundle is complete before the fragment is
                // returned.
                intent.arguments = this
            }
            return intent
        }
    }
}
