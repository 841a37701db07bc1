/*
 * Shows a browsable product catalogue for taking an order, with a sliding panel below that holds
 * two order tabs, previous and current. onCreateView reads navigation arguments, wires the adapter
 * callbacks, restores the list or grid choice and fills the list from a node subtree via
 * refreshJson, or loads it in the background via refreshAction. Tapping a category opens a new
 * instance of this same screen on that node's children. Plus and variant taps open bottom-sheet
 * dialogs that write choices into the last item of StateManager.curOrder. fixCart keeps the panel,
 * the totals and both tabs in step with curOrder and prevOrder.
 */
package it.solravia.waiter.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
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
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.navigation.findNavController

import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import it.solravia.waiter.R
import it.solravia.waiter.adapters.OrderAdapter
import it.solravia.waiter.adapters.ProductsAdapter
import it.solravia.waiter.adapters.ProductsPagerAdapter
import it.solravia.waiter.adapters.VariantiSection
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.Constants
import it.solravia.waiter.helper.DataManager
import it.solravia.waiter.helper.StateManager

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The inflated view, the pager adapter and both order fragments live in fields, so a later
 * onCreateView on the same instance reuses them instead of rebuilding them.
 */
class ProductsFragment : Fragment() {

    private val TAG = ProductsFragment::class.java.simpleName
    /**
     * Rows currently shown, each tagged with added = 0 by refreshJson; null until set, or when the
     * node array was empty. Together with nodi it decides in onCreateView whether refreshAction
     * must run.
     */
    private var list: JsonArray? = null
    /**
     * Flat list of product entries, passed to adapter.setAll and handed unchanged to child
     * screens; refreshAll rebuilds it from a node tree.
     */
    private var all: JsonArray? = null
    /**
     * Guards the panel slide listener, because rootView and its panel survive a new onCreateView.
     */
    private var panelListenerAdded = false
    /**
     * Node array parsed from the jsonString argument; non-null only on screens opened from a
     * category.
     */
    private var nodi: JsonArray? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var stateManager: StateManager
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var smoothScroller: LinearSmoothScroller
    /**
     * Built with an empty array so callbacks, setAll and setType can be wired before any data
     * arrives.
     */
    internal var adapter = ProductsAdapter(JsonArray())
    /**
     * Parsed from the tables argument and forwarded as is to every child screen.
     */
    internal var tables: JsonArray? = null
    internal var rootView: View? = null
    /**
     * Created at most once per fragment instance and placed in the pager by onCreateView; fixCart
     * refreshes both of them.
     */
    private var ordineCurFragment: OrderFragment? = null
    internal var ordinePrevFragment: OrderFragment? = null
    /**
     * Mirrors the last state that the panel listener reported; starts as HIDDEN.
     */
    var panelState = SlidingUpPanelLayout.PanelState.HIDDEN
    private var pagerAdapter: ProductsPagerAdapter? = null
    /**
     * True once refreshAction has run, which only the first products screen (no node list) does.
     */
    var firstFragment = false

    companion object {
        /**
         * The returned instance carries no arguments bundle of its own, so onCreateView skips
         * parsing and, with nodi and list both null, starts a refreshAction.
         */
        fun newInstance(id: String) : ProductsFragment {
            val fragment = ProductsFragment()

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate only when there is no cached view; a reused view keeps its rows, adapter and
        // scroll position.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_products, container, false)
        }

        setHasOptionsMenu(true)

        // activity!! requires the fragment to be attached, and the application object must be a
        // DataManager or the cast throws.
        stateManager = (activity!!.applicationContext as DataManager).stateManager
        prefs = StateManager.GetSharedPrefs(activity!!)

        // Sentinel values mark a missing argument: "[]" for all, a single space for jsonString and
        // for category.
        arguments?.let {
            val args = ProductsFragmentArgs.fromBundle(it)
            var p = JsonParser()
            // tables must be a valid JSON array, otherwise parse or asJsonArray throws.
            tables = p.parse(args.tables).asJsonArray

            // With "[]" all stays as it was and setAll is not called here; the first screen fills
            // it later through refreshAll.
            if (args.all != "[]") {
                p = JsonParser()
                all = p.parse(args.all).asJsonArray
                adapter.setAll(all)
            }

            // A single space means no subtree, so nodi stays null and the screen falls through to
            // refreshAction below.
            if (args.jsonString != " ") {
                p = JsonParser()
                nodi = p.parse(args.jsonString).asJsonArray
            }

            // The title is lowercased and then capitalised: "PIZZE ROSSE" becomes "Pizze rosse". A
            // blank category uses the menu string instead.
            if (args.category == " ") {
                (activity as AppCompatActivity).supportActionBar?.setTitle(activity!!.resources.getString(R.string.menu).toLowerCase().capitalize())
            } else {
                (activity as AppCompatActivity).supportActionBar?.setTitle(args.category.toLowerCase().capitalize())
            }
        }

        // The tabs are bound to the pager on every call, while the pager's adapter is set only
        // once below.
        rootView?.findViewById<TabLayout>(R.id.products_dragview_tabs)?.setupWithViewPager(rootView?.findViewById<ViewPager>(R.id.products_dragview_viewpager))

        // pagerAdapter survives view reuse, so the order fragments are added to the pager only on
        // the first pass.
        if (pagerAdapter == null) {
            pagerAdapter = ProductsPagerAdapter(childFragmentManager)

            if (ordinePrevFragment == null) {
                ordinePrevFragment = OrderFragment.newInstance(OrderAdapter.ORDER_PREV)
            }

            if (ordineCurFragment == null) {
                ordineCurFragment = OrderFragment.newInstance(OrderAdapter.ORDER_CUR)
            }

            // The previous order sits at index 0 and the current order at index 1; currentItem = 1
            // opens on the current order.
            pagerAdapter?.addFragment(ordinePrevFragment!!, getString(R.string.order_prev))
            pagerAdapter?.addFragment(ordineCurFragment!!, getString(R.string.order_cur))

            rootView?.findViewById<ViewPager>(R.id.products_dragview_viewpager)?.adapter = pagerAdapter

            rootView?.findViewById<ViewPager>(R.id.products_dragview_viewpager)?.currentItem = 1
        }

        // j is the tapped row's JSON. A product row (articolo) only hides the keyboard. A category
        // row (Nodi) navigates to a child screen. Any other row only hides the keyboard.
        adapter.onItemClick = onItemClick@{ j, itm ->
            val jo = j.asJsonObject
            if (jo != null) {
                // A row with a non-null articolo counts as a product even if it also carries Nodi.
                if (jo.has("articolo") && !jo.get("articolo").isJsonNull) {
                    //SINGOLO PRODOTTO
                    hideKeyb()
                    return@onItemClick
                } else if (jo.has("Nodi") && !jo.get("Nodi").isJsonNull) {
                    //NODO CATEGORIA
                    val b = Bundle()
                    // tables and all pass unchanged to the child screen so it keeps the same flat
                    // product list ("[]" while there is none); only jsonString narrows to the node's
                    // children.
                    b.putString("tables", tables.toString())
                    b.putString("all", (all ?: JsonArray()).toString())
                    b.putString("jsonString", jo.getAsJsonArray("Nodi").toString())
                    // The node's nodo string becomes the child screen's title; it must be present
                    // and a string, or asString throws.
                    b.putString("category", jo.get("nodo").asString)

                    // The self action pushes a new ProductsFragment onto the back stack, so back
                    // returns to this instance and its cached view.
                    view?.findNavController()?.navigate(R.id.action_productsFragment_self, b)
                }
            }

            // Reached after a category tap or for rows that are neither product nor category.
            hideKeyb()
        }

        // The minus callback only resyncs the panel, the totals and the order tabs through
        // fixCart.
        adapter.onMinusClick = { j, itm ->
            fixCart()
        }

        // For a product with structured variants, the plus tap opens the variant dialog on the
        // last item of curOrder. That item must be the one just added, because a dialog closed
        // without a choice deletes it from the cart.
        adapter.onPlusClick = { j, itm ->
            if (j.asJsonObject.has("articolo") && !j.asJsonObject.get("articolo").isJsonNull) {
                // Every condition must hold: variantixArticolo equals 1, varianti is a non-empty
                // array, and minVarianti and maxVarianti are both present and non-null.
                if (j.asJsonObject.get("articolo").asJsonObject.has("variantixArticolo") && !j.asJsonObject.get("articolo").asJsonObject.get("variantixArticolo").isJsonNull && j.asJsonObject.get("articolo").asJsonObject.get("variantixArticolo").asInt == 1 && j.asJsonObject.get("articolo").asJsonObject.has("varianti") && !j.asJsonObject.get("articolo").asJsonObject.get("varianti").isJsonNull && j.asJsonObject.get("articolo").asJsonObject.get("varianti").asJsonArray.size() > 0 && j.asJsonObject.get("articolo").asJsonObject.has("minVarianti") && !j.asJsonObject.get("articolo").asJsonObject.get("minVarianti").isJsonNull && j.asJsonObject.get("articolo").asJsonObject.has("maxVarianti") && !j.asJsonObject.get("articolo").asJsonObject.get("maxVarianti").isJsonNull) {
                    var vmin = j.asJsonObject.get("articolo").asJsonObject.get("minVarianti").asInt
                    var vmax = j.asJsonObject.get("articolo").asJsonObject.get("maxVarianti").asInt
                    var var_comp = j.asJsonObject.get("articolo").asJsonObject.get("varianti").toString()
                    // Re-parsing the serialised array yields fresh objects, so the qta and
                    // itemEnabled fields the dialog adds never touch the product's own JSON.
                    var p = JsonParser()
                    var v_array = p.parse(var_comp).asJsonArray
                    // last() needs a non-empty curOrder; on an empty list it throws rather than
                    // returning null. A null curOrder gives null and no dialog.
                    val cart: CartItem? = StateManager.curOrder?.last()
                    if (Constants.DEBUG) Log.i(TAG, "VARIANTI MIN: " + vmin + " - MAX: " + vmax)

                    if (cart != null) {
                        showVariantiPopup(cart, vmin, vmax, v_array)
                    }
                }
            }

            fixCart()
        }

        // The variant button opens the structured-variant dialog with tastiera = true, so a
        // confirmed choice chains into the keyboard popup. Products without structured variants go
        // straight to the keyboard popup.
        adapter.onVariClick = onVariClick@{ j, itm ->
            var cart: CartItem? = null

            if (j.asJsonObject.has("articolo") && !j.asJsonObject.get("articolo").isJsonNull) {
                if (j.asJsonObject.get("articolo").asJsonObject.has("variantixArticolo") && !j.asJsonObject.get("articolo").asJsonObject.get("variantixArticolo").isJsonNull && j.asJsonObject.get("articolo").asJsonObject.get("variantixArticolo").asInt == 1 && j.asJsonObject.get("articolo").asJsonObject.has("varianti") && !j.asJsonObject.get("articolo").asJsonObject.get("varianti").isJsonNull && j.asJsonObject.get("articolo").asJsonObject.get("varianti").asJsonArray.size() > 0 && j.asJsonObject.get("articolo").asJsonObject.has("minVarianti") && !j.asJsonObject.get("articolo").asJsonObject.get("minVarianti").isJsonNull && j.asJsonObject.get("articolo").asJsonObject.has("maxVarianti") && !j.asJsonObject.get("articolo").asJsonObject.get("maxVarianti").isJsonNull) {
                    var vmin = j.asJsonObject.get("articolo").asJsonObject.get("minVarianti").asInt
                    var vmax = j.asJsonObject.get("articolo").asJsonObject.get("maxVarianti").asInt
                    var var_comp = j.asJsonObject.get("articolo").asJsonObject.get("varianti").toString()
                    var p = JsonParser()
                    var v_array = p.parse(var_comp).asJsonArray
                    val variCart: CartItem? = StateManager.curOrder?.last()
                    if (Constants.DEBUG) Log.i(TAG, "VARIANTI MIN: " + vmin + " - MAX: " + vmax)

                    // The early return skips the direct keyboard popup, since the dismiss listener
                    // of showVariantiPopup opens it after OK.
                    if (variCart != null) {
                        showVariantiPopup(variCart, vmin, vmax, v_array, true)
                        fixCart()
                        return@onVariClick
                    }
                }

                // Reached for products that lack structured variants, or when curOrder was null so
                // no variant dialog opened.
                cart = StateManager.curOrder?.last()
                if (cart != null) {
                    showVariantiTastieraPopup(cart)
                }
            }

            fixCart()
        }

        rootView?.findViewById<ImageView>(R.id.products_refresh)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                refreshAction()
            }
        })

        // SNAP_TO_START makes a smooth scroll stop with the target row at the top edge rather than
        // just visible.
        smoothScroller = object : LinearSmoothScroller(activity!!) {
            override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START
        }

        linearLayoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        // The grid shows three columns.
        gridLayoutManager = GridLayoutManager(activity!!, 3)

        // A stored "list" selects the linear manager, and any other stored value selects the grid.
        // With nothing stored, list is used and saved so the next visit reads it back.
        if (prefs.getString("products_gridlist", null) != null) {
            if (prefs.getString("products_gridlist", null) == "list") {
                rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager = linearLayoutManager
                adapter.setType(ProductsAdapter.LIST)
            } else {
                rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager = gridLayoutManager
                adapter.setType(ProductsAdapter.GRID)
            }
        } else {
            rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager = linearLayoutManager
            prefs.edit().putString("products_gridlist", "list").apply()
            adapter.setType(ProductsAdapter.LIST)
        }

        // The adapter is attached only once, so a reused view keeps its adapter and items.
        if (rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.adapter == null) {
            rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.adapter = adapter
        }

        // The view is reused, so its panel gets the listener once.
        if (!panelListenerAdded) rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }

            // On expansion, a tab is refreshed only when its list is empty while StateManager
            // still holds items for that order. Every state change is then recorded and the list
            // margin adjusted.
            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (StateManager.prevOrder != null && StateManager.prevOrder!!.size > 0) {
                        if (ordinePrevFragment != null && ordinePrevFragment!!.getListCount() == 0) {
                            if (ordinePrevFragment != null) {
                                ordinePrevFragment!!.refreshAction()
                            }
                        }
                    }

                    if (StateManager.curOrder != null && StateManager.curOrder!!.size > 0) {
                        if (ordineCurFragment != null && ordineCurFragment!!.getListCount() == 0) {
                            if (ordineCurFragment != null) {
                                ordineCurFragment!!.refreshAction()
                            }
                        }
                    }
                }

                // Stored before fixRecyclerView so panelState already reflects the new state when
                // the margin changes.
                panelState = newState

                fixRecyclerView(newState)
            }
        })
        panelListenerAdded = true

        // Tapping the faded area over the list collapses an expanded panel instead of passing the
        // tap through.
        rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.setFadeOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            }
        })

        // Initial panel state: hidden when both orders are null or empty. Otherwise it is
        // collapsed, and the list gets a bottom margin so the collapsed strip does not cover its
        // last rows.
        if ((StateManager.curOrder != null && StateManager.curOrder!!.size == 0) || StateManager.curOrder == null) {
            if ((StateManager.prevOrder != null && StateManager.prevOrder!!.size == 0) || StateManager.prevOrder == null) {
                rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            } else {
                rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                fixRecyclerView(SlidingUpPanelLayout.PanelState.COLLAPSED)
            }
        } else {
            rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            fixRecyclerView(SlidingUpPanelLayout.PanelState.COLLAPSED)
        }

        // No subtree and no list means a first load from the background task. A subtree is
        // rendered directly. A cached list with no subtree is left as it is.
        if (nodi == null && list == null) {
            refreshAction()
        } else {
            if (nodi != null) {
                refreshJson(nodi!!)
            }
        }

        fixCart()

        return rootView
    }

    /**
     * Da JSON context a prodotti
     * */
    fun refreshAction (toUp: Boolean = true) {
        // The visible progress bar doubles as an in-flight flag, so a second call during a load
        // returns at once.
        if (rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility == View.VISIBLE) {
            return
        }
        // Set on every started load, which marks this instance as the one that ran refreshAction.
        firstFragment = true
        // Progress shows while the refresh button and the list are hidden; refreshJson and the
        // task's error path are what change these back.
        rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.VISIBLE
        rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
        rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.GONE

        if (Constants.DEBUG) Log.i(TAG, "REFRESHACTION")

        // The previous order of the reservation loads first, then refreshProducts loads the keyboard.
        doAsync(task = RefreshActionTask(this))
    }

    /**
     * Da ricerca a prodotti
     * */
    fun refreshProducts() {

        if (Constants.DEBUG) {
            Log.i(TAG, "REFRESHPRODUCTS")
        }

        // The listener shows the keyboard, or an error dialog that brings the refresh button back.
        doAsync(task = ProductsFragmentRefreshProductsLambda(this))
    }

    /**
     * Lista Diretta da JSON
     * */
    fun refreshJson(nodi: JsonArray) {
        // Rows are the same JsonObject instances held by nodi, so added = 0 is written into nodi
        // itself.
        list = JsonArray()

        // An empty array sets list to null and does not call setList, so the adapter keeps
        // whatever it showed before.
        if (nodi.size() > 0) {
            nodi.forEach {
                var obj = it.asJsonObject
                if (obj != null) {
                    obj.addProperty("added", 0)
                }

                list!!.add(obj)
            }
            adapter.setList(list)
        } else {
            list = null
        }

        rootView?.findViewById<ProgressBar>(R.id.products_progressbar)?.visibility = View.GONE
        rootView?.findViewById<ImageView>(R.id.products_refresh)?.visibility = View.GONE
        rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.visibility = View.VISIBLE

        // Every render scrolls back to row 0 with the snap-to-start scroller.
        smoothScroller.targetPosition = 0
        rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager?.startSmoothScroll(smoothScroller)
    }

    /**
     * Aggiorna dal json in ingresso la variale all corrente
     * */
    fun refreshAll(nodi: JsonArray) {

        // all is replaced, not merged. An empty input still ends with an empty array handed to
        // setAll.
        all = JsonArray()

        Log.i(TAG, "REFRESHALL")

        if (nodi.size() > 0) {
            getProdsFromNodo(nodi)
        }

        adapter.setAll(all)
    }

    /**
     * Ricerca ricorsiva di un prodotto a partire dal json in ingresso.
     * */
    private fun getProdsFromNodo(nodi: JsonArray) {
        // Depth-first walk: products are collected in tree order, and nodes are descended into. An
        // entry with a non-null articolo is taken as a product and its Nodi is not visited.
        // Entries with neither field are skipped, and non-object elements make asJsonObject throw.
        nodi.forEach { fz ->
            var j: JsonObject? = fz.asJsonObject
            if (j != null && j.has("articolo") && !j.get("articolo").isJsonNull) {
                all?.add(j)
            } else if (j != null && j.has("Nodi") && !j["Nodi"].isJsonNull) {
                getProdsFromNodo(j.getAsJsonArray("Nodi"))
            }
        }
    }

    /**
     * Gives the list a bottom margin equal to the panel's outer height whenever the panel is
     * shown, and no margin when it is hidden.
     */
    private fun fixRecyclerView(newState: SlidingUpPanelLayout.PanelState) {
        // The cast requires the list to sit in a ConstraintLayout; a missing view or other params
        // type throws.
        var pdparams = rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutParams as ConstraintLayout.LayoutParams

        if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
            pdparams.setMargins(0, 0, 0, 0)
        } else {
            // getDimension returns pixels, so dividing by density gives dp before getPixelFromDp:
            // 168 px at density 3.0 passes 56.
            pdparams.setMargins(0, 0, 0, StateManager.getPixelFromDp(activity!!, activity!!.resources.getDimension(R.dimen.product_panel_height_external) / activity!!.resources.displayMetrics.density))
        }

        rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutParams = pdparams
    }

    /**
     * The panel is hidden first; the runnable runs 50 ms later on the Handler of the calling
     * thread's looper.
     */
    fun confirmCurOrder() {
        rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = (SlidingUpPanelLayout.PanelState.HIDDEN)

        Handler().postDelayed(ConfirmCurOrderRunnable(this), 50)
    }

    /**
     * Same hide-then-post sequence as confirmCurOrder, passing the items to add and remove to the
     * runnable.
     */
    fun confirmPrevOrder(toAdd: ArrayList<CartItem>, toRemove: ArrayList<CartItem>) {
        rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = (SlidingUpPanelLayout.PanelState.HIDDEN)

        Handler().postDelayed(ConfirmPrevOrderRunnable(this, toAdd, toRemove), 50)
    }

    /**
     * Groups the variants by categoria into sections, each sorted by nome, and tracks picks in
     * tmpVarianti. OK writes every variant with qta above zero into articolo.variantiOrdine and
     * the trimmed note into note. Closing without any pick removes the cart item.
     */
    private fun showVariantiPopup(cart: CartItem, min: Int, max: Int, varianti: JsonArray, tastiera: Boolean = false) {
        // Becomes true only when OK finds at least one variant with qta > 0; the dismiss listener
        // reads it.
        var okVarianti = false
        val inflater = LayoutInflater.from(activity!!)
        val varView = inflater.inflate(R.layout.dialog_varianti, null, false)

        if (varView != null) {
            // Tapping blank space in the dialog hides the soft keyboard that the note field may
            // have opened.
            varView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    v?.windowToken?.let {
                        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(it, 0)
                    }
                }
            })
        }

        // Both limits at 1 or below is a single choice with its own message; otherwise the message
        // is formatted with max first, then min.
        if (min <= 1 && max <= 1) {
            varView.findViewById<TextView>(R.id.dialog_varianti_message)?.text = context?.getString(R.string.variante_scegli)
        } else {
            varView.findViewById<TextView>(R.id.dialog_varianti_message)?.text = context?.getString(R.string.varianti_scegli, max, min)
        }

        val linearLayoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        varView.findViewById<RecyclerView>(R.id.dialog_varianti_recyclerview)?.layoutManager = linearLayoutManager

        val sectionAdapter = SectionedRecyclerViewAdapter()

        varView.findViewById<RecyclerView>(R.id.dialog_varianti_recyclerview)?.adapter = sectionAdapter
        val sectionList = arrayListOf<VariantiSection>()
        val tmpVarianti = arrayListOf<JsonObject>()
        // Every variant needs a string categoria, or the sort throws.
        val sortedVarianti = varianti.sortedWith(compareBy { it.asJsonObject["categoria"].asString })

        //Parse groups
        val groups = mutableMapOf<String, MutableList<JsonElement>>()
        // mutableMapOf keeps insertion order and the input is sorted by categoria, so sections
        // appear in categoria order.
        for (v in sortedVarianti) {
            val categoria = v.asJsonObject["categoria"].asString
            var all = groups[categoria]
            if (all == null) {
                all = mutableListOf()
                groups[categoria] = all
            }
            all.add(v)
        }

        // Every item starts at qta 0 and enabled; these fields go onto the re-parsed copies shared
        // by groups, the sections and tmpVarianti.
        groups.forEach { entry ->
            val items = entry.value.sortedWith(compareBy { it.asJsonObject["nome"].asString })
                .mapTo(arrayListOf<JsonObject>()) {
                    val jo = it.asJsonObject
                    jo.addProperty("qta", 0)
                    jo.addProperty("itemEnabled", true)
                    jo
                }

            val section = VariantiSection(activity!!, entry.key, items)

            section.sectionAdapter = sectionAdapter
            sectionList.add(section)
            sectionAdapter.addSection(section)
        }

        sectionList.forEach {
            it.onItemClick = { _, _ -> }

            // toggleVarianti is called twice. With ret = true it asks whether this plus must be
            // refused. If not, qta is raised, the item is recorded, and the call with ret = false
            // updates which items stay enabled.
            it.onPlusClick = { j, itm ->
                if (!toggleVarianti(j, tmpVarianti, sectionList, min, max, true)) {
                    var qta = j["qta"].asInt

                    qta++
                    j.addProperty("qta", qta)

                    // The check keeps tmpVarianti free of duplicate entries, so totalVarianti
                    // counts each item's qta once.
                    if (!tmpVarianti.contains(j)) {
                        tmpVarianti.add(j)
                    }

                    toggleVarianti(j, tmpVarianti, sectionList, min, max, false)
                }
            }

            // Minus never goes below zero, and an item at zero leaves tmpVarianti before the
            // enabled flags are recomputed.
            it.onMinusClick = { j, itm ->
                totalVarianti(tmpVarianti)

                var qta = j["qta"].asInt

                if (qta > 0) {
                    qta--
                    j.addProperty("qta", qta)
                }

                if (qta == 0) {
                    tmpVarianti.remove(j)
                }

                toggleVarianti(j, tmpVarianti, sectionList, min, max, false)
            }
        }

        CFAlertDialog.Builder(activity!!)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
            .setTextGravity(Gravity.CENTER_HORIZONTAL)
            .setHeaderView(varView)
            .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogInterface.OnClickListener { dialog, id ->
                val vToSave = JsonArray()

                // Walks groups in section order, so variantiOrdine lists picks by categoria and
                // then by nome.
                groups.forEach { (_, e) -> e.forEach { el ->
                    if (el.asJsonObject.has("qta") && !el.asJsonObject["qta"].isJsonNull && el.asJsonObject["qta"].asInt > 0) {
                        if (Constants.DEBUG) Log.i(TAG, "NOME: "+el.asJsonObject["nome"].asString+" - QTA: "+el.asJsonObject["qta"].asInt)
                        vToSave.add(el)
                    }
                } }

                // Picks are written only when the cart item wraps a nested articolo object.
                // okVarianti still turns true whenever something was picked.
                if (cart.articolo != null && !cart.articolo!!.isJsonNull) {
                    if (vToSave.size() > 0) {
                        if (cart.articolo!!.has("articolo")) {
                            if (cart.articolo!!.get("articolo").isJsonObject) {
                                cart.articolo!!.get("articolo").asJsonObject.add("variantiOrdine", vToSave)
                            }
                        }

                        okVarianti = true
                    }

                    // The note is saved independently of the picks; the text is trimmed before
                    // both the emptiness check and the write.
                    if (varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.text?.trim()!!.isNotEmpty() && cart.articolo!!.has("articolo")) {
                        if (cart.articolo!!.get("articolo").isJsonObject) {
                            cart.articolo!!.get("articolo").asJsonObject.addProperty("note", varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)!!.text!!.trim().toString())
                        }
                    }
                }

                dialog.dismiss()
            })
            .addButton(getString(R.string.cancel), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogInterface.OnClickListener { dialog, id ->
                dialog.dismiss()
            })
            .onDismissListener(object : DialogInterface.OnDismissListener {
                // This runs after OK, after Cancel and after any other dismissal. Without a
                // confirmed pick the cart item is deleted. A confirmed pick in keyboard mode opens
                // the keyboard popup; every other case resyncs through fixCart.
                override fun onDismiss(dialog: DialogInterface?) {
                    if (!okVarianti) {
                        // Proviamo a rimuoverlo
                        StateManager.cartDel(cart)

                        adapter.notifyDataSetChanged()
                    }

                    if (okVarianti && tastiera) {
                        showVariantiTastieraPopup(cart)
                    } else {
                        fixCart()
                    }
                }
            })
            .show()
    }

    /**
     * Attaches extra products to main as variantiTastiera. Entries already stored are loaded into
     * addVarianti when a folder is first opened (VariantiPopupClickHandler).
     */
    private fun showVariantiTastieraPopup(main: CartItem) {
        // Logged outside the DEBUG check, unlike the other variant logs.
        Log.i(TAG, "MAIN:\n" + main.articolo)
        val popView = LayoutInflater.from(activity!!).inflate(R.layout.dialog_varianti_tastiera, null, false)
        val vtRv: WildScrollRecyclerView = popView.findViewById(R.id.dialog_varianti_tastiera_recyclerview)
        val vtProg: ProgressBar = popView.findViewById(R.id.dialog_varianti_tastiera_progressbar)

        vtRv.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        popView.findViewById<TextView>(R.id.dialog_varianti_tastiera_message)?.text = context?.getString(R.string.variante_eventuale)

        // A separate adapter in keyboard mode, so this popup's rows and callbacks never mix with
        // the main list.
        var vadapter = ProductsAdapter(JsonArray())

        vadapter.isVariantiTastiera = true
        vtRv.adapter = vadapter

        // One array instance is shared by the click handlers and the OK button, and that same
        // instance is stored into main's JSON.
        var addVarianti = JsonArray()

        // Folders open in place behind a back entry; plus and minus keep addVarianti in step with
        // each row's qta.
        vadapter.onItemClick = VariantiPopupClickHandler(vtRv, vadapter, addVarianti, main)
        vadapter.onPlusClick = VariantiPopupSelectionHandler(addVarianti)
        vadapter.onMinusClick = VariantiPopupMinusHandler(addVarianti)

        // The dialog is shown before loading starts so the background task can fill it or close it
        // through this reference.
        val dialog = CFAlertDialog.Builder(activity!!)
            .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
            .setTextGravity(Gravity.CENTER_HORIZONTAL)
            .setHeaderView(popView)
            .addButton(getString(R.string.ok), -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogInterface.OnClickListener { dialog, id ->
                if (main.articolo != null && !main.articolo!!.isJsonNull && main.articolo!!.has("articolo") && main.articolo!!.get("articolo").isJsonObject) {
                    // For a cart wrapper with a nested articolo object the extras go there and the
                    // main list is redrawn. For a bare product carrying idarticolo they go on the
                    // top level.
                    main.articolo!!.get("articolo").asJsonObject.add("variantiTastiera", addVarianti)

                    adapter.notifyDataSetChanged()
                } else if (main.articolo != null && !main.articolo!!.isJsonNull && main.articolo!!.has("idarticolo")) {
                    //Articolo bundle non cart item order
                    main.articolo!!.add("variantiTastiera", addVarianti)
                }

                // The note is saved only for the nested-articolo form; the bare product form keeps
                // no note.
                if (popView.findViewById<EditText>(R.id.dialog_varianti_tastiera_note_txt)?.text?.trim()!!.isNotEmpty() && main.articolo!!.has("articolo")) {
                    if (main.articolo!!.get("articolo").isJsonObject) {
                        main.articolo!!.get("articolo").asJsonObject.addProperty("note", popView.findViewById<EditText>(R.id.dialog_varianti_tastiera_note_txt)!!.text!!.trim().toString())
                    }
                }

                dialog.dismiss()
            })
            .addButton(getString(R.string.cancel), -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, DialogInterface.OnClickListener { dialog, id ->
                dialog.dismiss()
                // Cancel resyncs through fixCart; OK only redraws the list when it writes into a
                // nested articolo.
                fixCart()
            })
            .onDismissListener(DialogInterface.OnDismissListener {
                // Callback dismissal.
            })
            .show()

        // The list stays hidden behind the progress bar until the background task has content to
        // show.
        vtProg.visibility = View.VISIBLE
        vtRv.visibility = View.GONE

        // The keyboard is loaded off the main thread; its listener fills the list, or closes the
        // popup when nothing comes back.
        doAsync(task = VariantiTastieraPopupLambda(this, main, vadapter, vtProg, vtRv, dialog))
    }

    /**
     * Sums qta over the items, counting only those whose idcategoria equals idcat when idcat is
     * given. Items without qta, or with a null qta, add nothing. For [{qta 2, idcategoria 5}, {qta
     * 1, idcategoria 7}] it returns 3, or 2 with idcat 5.
     */
    fun totalVarianti(varia: ArrayList<JsonObject>, idcat: Int? = null): Int {
        val variantiCount: Int = 0

        return varia.fold(variantiCount) { accumulator, vari ->
            if (vari.has("qta") && !vari["qta"].isJsonNull) {
                if (idcat != null) {
                    if (vari.has("idcategoria") && !vari["idcategoria"].isJsonNull && vari["idcategoria"].asInt == idcat) {
                        accumulator + vari["qta"].asInt
                    } else {
                        accumulator
                    }
                } else {
                    accumulator + vari["qta"].asInt
                }
            } else {
                accumulator
            }
        }
    }

    /**
     * With ret true it only answers whether another plus must be refused and changes nothing. With
     * ret false it updates itemEnabled and notifies each changed row, then returns false. The
     * result depends on the total count and on the three regimes below.
     */
    fun toggleVarianti(itm: JsonObject, varia: ArrayList<JsonObject>, sectlist: ArrayList<VariantiSection>, min: Int, max: Int, ret: Boolean): Boolean {
        val variantiCount: Int = totalVarianti(varia)

        if (Constants.DEBUG) Log.i(TAG, "MinVarianti: " + min + " - MaxVarianti: " + max + " - variantiCount: " + variantiCount + " - RET (" + ret + ")")

        // Single choice, or the total has reached max: every item still at zero is disabled. With
        // min 1 and max 1, one pick freezes the rest; with min 2 and max 3, the third pick does.
        if (variantiCount > 0 && (((min <=1 && max <=1) || variantiCount >= max))) {
            Log.i(TAG, "TOGGLEVARIANTI IF 1")

            if (Constants.DEBUG) Log.i(TAG, "VARIANTI FINE SELEZIONE")

            if (ret) {
                return true
            }

            // Rows already chosen stay enabled, so their minus button still works.
            for(sec in sectlist) {
                for ((vi, it) in sec.list.withIndex()) {
                    if (it.has("qta") && it["qta"].asInt == 0) {
                        it.addProperty("itemEnabled", false)
                        sec.sectionAdapter?.notifyItemChangedInSection(sec, vi)
                    }
                }
            }
        } else if (variantiCount > 0 && (variantiCount < (max * min) && min != max && variantiCount >= min)) {
                Log.i(TAG, "TOGGLEVARIANTI ELSE 1")

                if (ret) {
                    for (sec in sectlist) {
                        // A section is matched by its first item's idcategoria. A plus is refused
                        // once the clicked item's own section has reached min.
                        if (totalVarianti(sec.list) >= min && itm.has("idcategoria") && !itm["idcategoria"].isJsonNull && sec.list.size > 0 && sec.list.first()["idcategoria"].asInt == itm["idcategoria"].asInt) {
                            return true
                        }
                    }
                } else {
                    // In update mode a section that reached min disables its zero rows, and any
                    // section below min re-enables all of its rows.
                    for (sec in sectlist) {
                        var qta = totalVarianti(sec.list)
                        for ((vi, it) in sec.list.withIndex()) {
                            if (qta >= min) {
                                if (it.has("itemEnabled") && it["itemEnabled"].asBoolean && it.has("qta") && it["qta"].asInt == 0) {
                                    it.addProperty("itemEnabled", false)
                                    sec.sectionAdapter?.notifyItemChangedInSection(sec, vi)
                                }
                            } else {
                                if (it.has("itemEnabled") && !it["itemEnabled"].asBoolean) {
                                    it.addProperty("itemEnabled", true)
                                    sec.sectionAdapter?.notifyItemChangedInSection(sec, vi)
                                }
                            }
                        }
                    }
                }
        } else {
            // Nothing picked, or still below min: every disabled row is re-enabled; in query mode
            // nothing is refused.
            Log.i(TAG, "TOGGLEVARIANTI ELSE 2")
            if (!ret) {
                for (sec in sectlist) {
                    for ((vi, it) in sec.list.withIndex()) {
                        if (it.has("itemEnabled") && !it["itemEnabled"].asBoolean) {
                            it.addProperty("itemEnabled", true)
                            sec.sectionAdapter?.notifyItemChangedInSection(sec, vi)
                        }
                    }
                }
            }
        }

        return false
    }

    private fun changeLayoutManager(item: MenuItem) {

        // Switching flips the manager, plays the matching icon animation, saves the choice under
        // products_gridlist and tells the adapter its new row type.
        if (rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager == linearLayoutManager) {
            rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager = gridLayoutManager
            item.icon = AnimatedVectorDrawableCompat.create(activity!!, R.drawable.avd_list_to_grid)?.apply { start() }
            prefs.edit().putString("products_gridlist", "grid").apply()
            adapter.setType(ProductsAdapter.GRID)
        } else {
            rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager = linearLayoutManager
            item.icon = AnimatedVectorDrawableCompat.create(activity!!, R.drawable.avd_grid_to_list)?.apply { start() }
            prefs.edit().putString("products_gridlist", "list").apply()
            adapter.setType(ProductsAdapter.LIST)
        }
    }

    fun collapsePanel() {
        rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = (SlidingUpPanelLayout.PanelState.COLLAPSED)
    }

    fun reloadAdapter() {
        adapter.notifyDataSetChanged()
    }

    fun fixCart() {
        // While the panel is expanded its state is left alone; otherwise it is hidden or collapsed
        // by the same rule as in onCreateView.
        val panel = rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState

        if (panel != SlidingUpPanelLayout.PanelState.EXPANDED) {
            if ((StateManager.curOrder != null && StateManager.curOrder!!.size == 0) || StateManager.curOrder == null) {
                if ((StateManager.prevOrder != null && StateManager.prevOrder!!.size == 0) || StateManager.prevOrder == null) {
                    rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
                } else {
                    rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
            } else {
                rootView?.findViewById<SlidingUpPanelLayout>(R.id.products_sliding_layout)?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            }
        }

        // Both totals are recomputed from StateManager on every call, whatever the panel state.
        rootView?.findViewById<TextView>(R.id.products_dragview_small_txt1)?.text = StateManager.cartPrevTotal()
        rootView?.findViewById<TextView>(R.id.products_dragview_small_txt2)?.text = StateManager.cartTotal()

        if (ordinePrevFragment != null) {
            ordinePrevFragment!!.refreshAction()
        }

        if (ordineCurFragment != null) {
            ordineCurFragment!!.refreshAction()
        }
    }

    /**
     * The toggle icon shows the layout a tap would switch to: the grid icon while the list is
     * linear.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.prods, menu)

        val accountItem = menu.findItem(R.id.action_change_recycler_manager)
        if (accountItem != null) {
            if (rootView?.findViewById<WildScrollRecyclerView>(R.id.products_recyclerview)?.layoutManager == linearLayoutManager) {
                accountItem.icon = activity!!.getDrawable(R.drawable.ic_grid_white_24dp)
            } else {
                accountItem.icon = activity!!.getDrawable(R.drawable.ic_list_white_24dp)
            }
        }

        val menuItem = menu.findItem(R.id.action_search)
        // The action view must be an android.widget.SearchView, or the cast throws.
        val searchView = menuItem.actionView as SearchView

        searchView.setQueryHint(activity!!.getString(R.string.cerca_prodotto))
        // An unlimited width lets the expanded search field span the whole toolbar.
        searchView.maxWidth = Integer.MAX_VALUE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Both submit and every keystroke run the adapter's filter; returning false leaves
                // the SearchView's default handling in place.
                adapter.getFilter().filter(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                adapter.getFilter().filter(newText)
                return false
            }
        })

        // The up arrow is hidden while the search field is open and shown again when it closes.
        searchView.setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }

        })

        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

                return false
            }

        })
    }

    /**
     * Nasconde la tastiera e sposta il focus sulla vista principale.
     * */
    private fun hideKeyb() {
        // Without a focused view, or when the focused view has no window token, nothing is hidden
        // and focus stays put.
        if (activity?.currentFocus != null) {
            val binder: IBinder? = activity?.currentFocus?.windowToken

            if (binder != null) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
                // Moving focus to the main layout keeps the text field from holding focus and
                // reopening the keyboard.
                rootView?.findViewById<ConstraintLayout>(R.id.products_mainview)?.requestFocus()
            }
        }
    }

    /**
     * Only the layout toggle is handled here; the search item opens through its action view.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id: Int = item.getItemId();

        if (id == R.id.action_change_recycler_manager) {
            changeLayoutManager(item)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Resyncs the panel, the totals and the tabs with cart changes made while this screen was
        // not in front.
        fixCart()
    }

    override fun onPause() {
        super.onPause()
    }
}
