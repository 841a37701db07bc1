/*
 * Shows one order, either the current cart or an order already sent, as an expandable list grouped
 * by article, and lets the user delete lines, edit notes and pick keyboard variants. refreshAction
 * reads StateManager.curOrder or StateManager.prevOrder, merges entries that share idarticolo into
 * one summary CartItem each, and hands the result to OrderAdapter. The adapter's callbacks then
 * open the popups or delete lines. For a sent order, changes are only collected in listToEdit,
 * listToRemove and the modified flag, and the confirm button passes both lists to the parent
 * ProductsFragment. For the current order, a deletion edits StateManager.curOrder at once and asks
 * the parent to rebuild its cart; resetList discards the collected changes.
 */
package it.solravia.waiter.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import it.solravia.waiter.R
import it.solravia.waiter.adapters.OrderAdapter
import it.solravia.waiter.adapters.ProductsAdapter
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.DataManager
import it.solravia.waiter.helper.StateManager

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class OrderFragment : Fragment() {

    /**
     * Log tag, used when the variants popup opens.
     */
    private val TAG = javaClass.simpleName

    /**
     * Kept across onCreateView calls, so a second view creation reuses the same inflated views and
     * listeners instead of inflating again.
     */
    private var rootView: View? = null
    private var stateManager: StateManager? = null
    private var prefs: SharedPreferences? = null
    lateinit var listview: ExpandableListView
    private var adapter: OrderAdapter? = null
    /**
     * Summary rows built by refreshAction; it stays null until the first refresh, which is how
     * onCreateView tells whether one has already run.
     */
    private var list: ArrayList<CartItem>? = null
    /**
     * Lines of a sent order marked for removal, handed to confirmPrevOrder together with
     * listToEdit.
     */
    private var listToRemove = ArrayList<CartItem>()
    /**
     * Lines whose note or variants were changed, matched by their "idvend" value so that the same
     * line is added only once.
     */
    private var listToEdit = ArrayList<CartItem>()
    /**
     * Set by any deletion or edit; for a sent order the action buttons appear after a refresh only
     * when this is true.
     */
    private var modified = false
    private var orderType: Int = 0
    /**
     * Guards refreshAction so it does nothing before the views exist.
     */
    private var started = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order, container, false)
        }

        // activity!! throws if the fragment is not attached, so this must run while the fragment
        // is attached.
        stateManager = (activity!!.applicationContext as DataManager).stateManager
        prefs = StateManager.GetSharedPrefs(activity!!)
        listview = rootView!!.findViewById(R.id.order_listview)

        // The order type comes from newInstance; if it is missing it defaults to 0.
        arguments?.let {
            orderType = it.getInt(KEY_ORDER_TYPE, 0)
        }

        // The adapter starts empty; refreshAction fills it through setList.
        if (adapter == null) {
            adapter = OrderAdapter(activity!!, ArrayList())
        }

        // A value that matches neither ORDER_PREV nor ORDER_CUR leaves the adapter type and button
        // text unchanged, and the button click below then does nothing.
        if (orderType == OrderAdapter.ORDER_PREV) {
            adapter!!.setType(OrderAdapter.ORDER_PREV)
            rootView?.findViewById<Button>(R.id.order_btn_ordina)?.text = activity!!.getString(R.string.order_change_confirm)
        }
        else if (orderType == OrderAdapter.ORDER_CUR) {
            adapter!!.setType(OrderAdapter.ORDER_CUR)
            rootView?.findViewById<Button>(R.id.order_btn_ordina)?.text = activity!!.getString(R.string.order_confirm)
        }

        rootView?.findViewById<ImageView>(R.id.order_refresh)?.setOnClickListener {
            refreshAction()
        }

        // Both branches need a ProductsFragment parent; with any other parent the safe cast gives
        // null and the click has no effect.
        rootView?.findViewById<Button>(R.id.order_btn_ordina)?.setOnClickListener {
            if (orderType == OrderAdapter.ORDER_PREV) {
                (parentFragment as? ProductsFragment)?.confirmPrevOrder(listToEdit, listToRemove)
            }
            else if (orderType == OrderAdapter.ORDER_CUR) {
                (parentFragment as? ProductsFragment)?.confirmCurOrder()
            }
        }

        rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.setAdapter(adapter!!)
        rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.setOnGroupExpandListener {
        }
        adapter?.onChildClick = { _, _ ->
        }
        adapter?.onChildEditClick = { main, _ ->
            showEditPopup(main)
        }
        adapter?.onChildEditVarClick = { main, child, _ ->
            showEditPopup(main, child)
        }
        // A sent order is not edited here: the line is only queued in listToRemove, and the list
        // keeps showing it until the parent confirms.
        adapter?.onChildDelClick = { main, _ ->

            if (orderType == OrderAdapter.ORDER_PREV) {
                listToRemove.add(main)
                modified = true

                rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.VISIBLE
            }
            else if (orderType == OrderAdapter.ORDER_CUR) {
                // The current order is shared state, so the line is removed at once and the parent
                // is asked to rebuild its cart and product list.
                StateManager.curOrder?.remove(main)

                // When the last line goes, the empty text replaces the list and the buttons,
                // because the list is not refreshed here.
                if (StateManager.curOrder?.size == 0) {
                    rootView?.findViewById<TextView>(R.id.order_empty)?.visibility = View.VISIBLE
                    rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.visibility = View.GONE
                    rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.GONE
                }
                (parentFragment as? ProductsFragment)?.fixCart()
                (parentFragment as? ProductsFragment)?.reloadAdapter()
            }
        }
        adapter?.onChildVarTastClick = { main, _ ->
            showVariantiTastieraPopup(main)
        }
        // A variant row's button edits the keyboard variants of its line.
        adapter?.onChildVarTastVarClick = { main, _, _ ->
            showVariantiTastieraPopup(main)
        }

        // The empty state is set first; refreshAction replaces it when there are rows to show.
        rootView?.findViewById<TextView>(R.id.order_empty)?.visibility = View.VISIBLE
        rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.visibility = View.GONE
        rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.GONE

        started = true

        // Only the first view creation refreshes. Later ones keep list, so the views stay in the
        // empty state set above until refreshAction is called again.
        if (list == null) {
            refreshAction()
        }

        return rootView
    }

    fun refreshAction() {
        if (started) {

            // A visible progress bar means a refresh is already under way, so a second call
            // returns without doing anything.
            if (rootView?.findViewById<ProgressBar>(R.id.order_progressbar)?.visibility == View.VISIBLE) {
                return
            }

            rootView?.findViewById<ProgressBar>(R.id.order_progressbar)?.visibility = View.VISIBLE
            rootView?.findViewById<ImageView>(R.id.order_refresh)?.visibility = View.GONE
            rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.visibility = View.GONE
            rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.GONE

            // Rebuilt from scratch on each refresh; if the matching StateManager order is null,
            // the list stays empty and the empty state is shown.
            list = ArrayList()

            // Items of the order are grouped by article id
            if (orderType == OrderAdapter.ORDER_PREV && StateManager.prevOrder != null) {
                val orders = StateManager.prevOrder!!
                // mutableMapOf keeps insertion order, so the groups appear in the order in which
                // each article first occurs. Entries with a null idarticolo all fall into one
                // group.
                val groups = mutableMapOf<Int?, ArrayList<CartItem>>()

                for (order in orders) {
                    groups.getOrPut(order.idarticolo) { ArrayList() }.add(order)
                }

                for (group in groups) {
                    // Example: entries with idarticolo 5, 7, 5 give two rows, 5 with count 2 and
                    // groupList holding both entries, and 7 with count 1. Each row takes its name
                    // from the first entry of its group.
                    val item = CartItem()
                    item.idarticolo = group.value.first().idarticolo
                    item.articolo = group.value.first().articolo
                    item.count = group.value.size
                    item.groupList = group.value
                    list!!.add(item)
                }
            }
            else if (orderType == OrderAdapter.ORDER_CUR && StateManager.curOrder != null) {
                val orders = StateManager.curOrder!!
                val groups = mutableMapOf<Int?, ArrayList<CartItem>>()

                for (order in orders) {
                    groups.getOrPut(order.idarticolo) { ArrayList() }.add(order)
                }

                for (group in groups) {
                    val item = CartItem()
                    item.idarticolo = group.value.first().idarticolo
                    item.articolo = group.value.first().articolo
                    item.count = group.value.size
                    item.groupList = group.value
                    list!!.add(item)
                }
            }

            adapter!!.setList(list)

            rootView?.findViewById<ProgressBar>(R.id.order_progressbar)?.visibility = View.GONE
            // The refresh icon stays hidden after a refresh too, both here and at the start of
            // refreshAction.
            rootView?.findViewById<ImageView>(R.id.order_refresh)?.visibility = View.GONE

            if (list!!.size > 0) {

                rootView?.findViewById<TextView>(R.id.order_empty)?.visibility = View.GONE
                rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.visibility = View.VISIBLE

                // The current order can always be confirmed while it has lines; a sent order shows
                // the buttons only after it has been changed.
                if (orderType == OrderAdapter.ORDER_CUR || modified) {
                    rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.VISIBLE
                }
            }
            else {
                rootView?.findViewById<TextView>(R.id.order_empty)?.visibility = View.VISIBLE
                rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.visibility = View.GONE
                rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.GONE
            }
        }
    }

    /**
     * Counts summary rows, not order entries: for the 5, 7, 5 example above it returns 2, and
     * before the first refresh it returns 0.
     */
    fun getListCount(): Int {
        return list?.size ?: 0
    }

    private fun collapseAll() {

        if (adapter == null) {
            return
        }

        // Collapses every group the adapter reports, so no row stays expanded after a reset.
        for (i in 0 until adapter!!.groupCount) {
            rootView?.findViewById<ExpandableListView>(R.id.order_listview)?.collapseGroup(i)
        }
    }

    fun resetList() {
        // New lists are created rather than cleared, so a list already passed to confirmPrevOrder
        // keeps its contents. The action buttons are not hidden here.
        listToRemove = ArrayList()
        listToEdit = ArrayList<CartItem>()
        modified = false
        collapseAll()
    }

    /**
     * Lets the user pick keyboard variants for main. Picks are held in addVarianti as the chosen
     * articles with their qta. Only OK writes them into main.articolo.
     */
    private fun showVariantiTastieraPopup(main: CartItem) {

        Log.i(TAG, "MAIN:\n${main.articolo}")

        val contentView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_varianti_tastiera, null, false)

        val rv = contentView.findViewById<WildScrollRecyclerView>(R.id.dialog_varianti_tastiera_recyclerview)
        val pb = contentView.findViewById<ProgressBar>(R.id.dialog_varianti_tastiera_progressbar)

        rv.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        // This local adapter shadows the fragment's OrderAdapter field, so the OK handler has to
        // use this.adapter to refresh the order list.
        val adapter = ProductsAdapter(JsonArray())
        adapter.isVariantiTastiera = true

        rv.adapter = adapter

        // Shared by the handlers and the OK button, so every plus or minus press changes the array
        // that OK stores.
        val addVarianti = JsonArray()
        // The line's stored variants are the starting picks, so OK without a change keeps them.
        (main.articolo?.get("articolo") as? JsonObject ?: main.articolo)?.get("variantiTastiera")?.takeIf { it.isJsonArray }?.let { addVarianti.addAll(it.asJsonArray) }

        // Folders open in place behind a back entry; plus and minus keep addVarianti in step with
        // each row's qta.
        adapter.onItemClick = OrderVariantiTastieraClickHandler(rv, adapter, addVarianti, main)
        adapter.onPlusClick = OrderVariantiTastieraPlusHandler(addVarianti)
        adapter.onMinusClick = OrderVariantiTastieraMinusHandler(addVarianti)

        val popup = CFAlertDialog.Builder(activity!!)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .setHeaderView(contentView)
                .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->

                    if (main.articolo != null && !main.articolo!!.isJsonNull) {

                        // The note is trimmed, and it is saved only when non-empty and only inside
                        // a nested "articolo" object.
                        val note = contentView.findViewById<EditText>(R.id.dialog_varianti_tastiera_note_txt)?.text?.trim()
                        if (note!!.isNotEmpty()) {
                            if (main.articolo!!.has("articolo")
                                && main.articolo!!["articolo"].isJsonObject) {
                                main.articolo!!["articolo"].asJsonObject.addProperty("note", contentView.findViewById<EditText>(R.id.dialog_varianti_tastiera_note_txt).text.trim().toString())
                            }
                        }

                        // When the line wraps a nested "articolo" object, the variants go there
                        // and the handler returns early. In that case the line is not queued in
                        // listToEdit or listToRemove, and modified does not change.
                        if (main.articolo!!.has("articolo")
                          && main.articolo!!["articolo"].isJsonObject) {
                            main.articolo!!["articolo"].asJsonObject.add("variantiTastiera", addVarianti)
                            this.adapter?.notifyDataSetChanged()
                            dialog.dismiss()
                            return@addButton
                        }

                        // Lines without a nested object but with a top-level "idarticolo" store
                        // the variants at the top level and are queued as changed.
                        if (main.articolo!!.has("idarticolo")) {
                            main.articolo!!.add("variantiTastiera", addVarianti)

                            var found = false
                            // A match needs a non-null "idvend" on both sides with equal int
                            // values. If either side lacks one, nothing matches and main is added
                            // again.
                            for (item in listToRemove) {
                                if (item.articolo?.has("idvend") == true && !item.articolo!!["idvend"].isJsonNull
                                    && main.articolo != null && main.articolo!!.has("idvend") && !main.articolo!!["idvend"].isJsonNull
                                    && item.articolo!!["idvend"].asInt == main.articolo!!["idvend"].asInt) {
                                    found = true
                                }
                            }

                            var found2 = false
                            for (item in listToEdit) {
                                if (item.articolo?.has("idvend") == true && !item.articolo!!["idvend"].isJsonNull
                                    && main.articolo != null && main.articolo!!.has("idvend") && !main.articolo!!["idvend"].isJsonNull
                                    && item.articolo!!["idvend"].asInt == main.articolo!!["idvend"].asInt) {
                                    found2 = true
                                }
                            }

                            // The line goes into both lists; listToRemove is not checked against
                            // orderType here.
                            if (!found) {
                                listToRemove.add(main)
                            }

                            if (!found2) {
                                listToEdit.add(main)
                            }

                            this.adapter?.notifyDataSetChanged()

                            modified = true
                            rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.VISIBLE
                        }

                    }

                    dialog.dismiss()
                }
                    .addButton(getString(R.string.cancel), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                        dialog.dismiss()
                    }
            .onDismissListener { }
                .show()

        // The list stays hidden behind the progress bar until the loader fills the adapter.
        pb.visibility = View.VISIBLE
        rv.visibility = View.GONE

        // The keyboard is loaded off the main thread; its listener fills the list, or closes the
        // popup when nothing comes back.
        doAsync(task = VariantiTastieraLoader(this, main, adapter, pb, rv, popup))
    }

    /**
     * Edits a note. With child set it edits that variant's note; otherwise it edits the note of
     * the main line.
     */
    private fun showEditPopup(main: CartItem, child: CartItem? = null) {

        val contentView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_note, null, false)

        // When a child with an article is given, only the child's lowercase "note" is offered. If
        // the child has none, the field stays empty and the main line's note is not used.
        val childArticolo = child?.articolo
        if (childArticolo != null && !childArticolo.isJsonNull) {
            // The note of the child takes precedence over the main item
            if (childArticolo.has("note")
                && !childArticolo["note"].isJsonNull
                && childArticolo["note"].asString.trim().isNotEmpty()) {
                contentView.findViewById<EditText>(R.id.dialog_note_note_txt)?.setText(childArticolo["note"].asString.trim())
            }
        }
        else if (main.articolo != null
            && !main.articolo!!.isJsonNull
            && main.articolo!!.has("Note")
            && !main.articolo!!["Note"].isJsonNull
            && main.articolo!!["Note"].asString.trim().isNotEmpty()) {
            contentView.findViewById<EditText>(R.id.dialog_note_note_txt)?.setText(main.articolo!!["Note"].asString.trim())
        }
        else if (main.articolo != null
            && !main.articolo!!.isJsonNull
            && main.articolo!!.has("note")
            && !main.articolo!!["note"].isJsonNull
            && main.articolo!!["note"].asString.trim().isNotEmpty()) {
            contentView.findViewById<EditText>(R.id.dialog_note_note_txt)?.setText(main.articolo!!["note"].asString.trim())
        }
        else if (main.articolo != null
            && !main.articolo!!.isJsonNull
            && main.articolo!!.has("articolo")
            && !main.articolo!!["articolo"].isJsonNull
            && main.articolo!!["articolo"].asJsonObject.has("note")
            && !main.articolo!!["articolo"].asJsonObject["note"].isJsonNull) {
            contentView.findViewById<EditText>(R.id.dialog_note_note_txt)?.setText(main.articolo!!["articolo"].asJsonObject["note"].asString.trim())
        }

        CFAlertDialog.Builder(activity!!)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
            .setTextGravity(Gravity.CENTER_HORIZONTAL)
            .setHeaderView(contentView)
            .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->

                if (child != null && child.articolo != null && !child.articolo!!.isJsonNull) {
                    // On OK a child's note is overwritten with the trimmed text, so an empty field
                    // clears it.
                    child.articolo!!.addProperty("note", contentView.findViewById<EditText>(R.id.dialog_note_note_txt).text.trim().toString())
                }

                if (main.articolo != null && !main.articolo!!.isJsonNull) {

                    // Without a child, the note goes into the nested "articolo" object when one
                    // exists, otherwise onto the top level of main.articolo.
                    if (child == null) {
                        if (main.articolo!!.asJsonObject.has("articolo") && !main.articolo!!.asJsonObject["articolo"].isJsonNull) {
                            main.articolo!!.asJsonObject["articolo"].asJsonObject.addProperty("note", contentView.findViewById<EditText>(R.id.dialog_note_note_txt).text.trim().toString())
                        }
                        else {
                            main.articolo!!.addProperty("note", contentView.findViewById<EditText>(R.id.dialog_note_note_txt).text.trim().toString())
                        }
                    }

                    // The same "idvend" match as in the variants popup: main is queued once in
                    // each list, and it is added again whenever either side has no "idvend". A
                    // child edit also queues main, the line that owns the child.
                    var found = false
                    for (item in listToRemove) {
                        if (item.articolo?.has("idvend") == true && !item.articolo!!["idvend"].isJsonNull
                            && main.articolo != null && main.articolo!!.has("idvend") && !main.articolo!!["idvend"].isJsonNull
                            && item.articolo!!["idvend"].asInt == main.articolo!!["idvend"].asInt) {
                            found = true
                        }
                    }

                    var found2 = false
                    for (item in listToEdit) {
                        if (item.articolo?.has("idvend") == true && !item.articolo!!["idvend"].isJsonNull
                            && main.articolo != null && main.articolo!!.has("idvend") && !main.articolo!!["idvend"].isJsonNull
                            && item.articolo!!["idvend"].asInt == main.articolo!!["idvend"].asInt) {
                            found2 = true
                        }
                    }

                    if (!found) {
                        listToRemove.add(main)
                    }

                    if (!found2) {
                        listToEdit.add(main)
                    }

                    // This is the fragment's OrderAdapter, since this method declares no local
                    // adapter.
                    adapter?.notifyDataSetChanged()

                    // The edit shows the action buttons for either order type, because the buttons
                    // are made visible directly here.
                    modified = true
                    rootView?.findViewById<CardView>(R.id.order_action_buttons)?.visibility = View.VISIBLE
                }

                dialog.dismiss()
            }
            .addButton(getString(R.string.cancel), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED) { dialog, _ ->
                dialog.dismiss()
            }
            .onDismissListener {
            }
            .show()
    }

    companion object {

        /**
         * Bundle key shared by newInstance and onCreateView.
         */
        private val KEY_ORDER_TYPE = "orderType"

        /**
         * Build the fragment through this so that onCreateView can read the order type from its
         * arguments; a fragment created without it gets type 0.
         */
        fun newInstance(orderType: Int): OrderFragment {
            val fragment = OrderFragment()
            val args = Bundle()
            args.putInt(KEY_ORDER_TYPE, orderType)
            fragment.arguments = args
            return fragment
        }
    }
}
