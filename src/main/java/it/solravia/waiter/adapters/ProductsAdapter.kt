/*
 * Shows a JSON array of menu rows (articles, folders and a back entry) in a RecyclerView as grid
 * or list cards, with fast-scroll section names and a text filter. setList sorts the rows by
 * display name and makes them both the base list and the shown list; setAll keeps a separately
 * sorted full list that only the filter searches. The filter writes its result into
 * filteredDataList, which item counts, view types, binding and section names all read. Clicks are
 * passed to the lambdas the owner sets, with the row and its position at click time.
 */
package it.solravia.waiter.adapters

import android.content.Context
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.TextView

import com.appspell.wildscroll.adapter.SectionFastScroll
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import it.solravia.waiter.R
import it.solravia.waiter.helper.Constants
import it.solravia.waiter.helper.StateManager

/**
 * mDataList is the sorted base list and filteredDataList is what the RecyclerView actually shows;
 * the two start as the same array instance.
 */
class ProductsAdapter(var mDataList: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
                                                            SectionFastScroll, Filterable {
    private val TAG: String = ProductsAdapter::class.java.simpleName
    /**
     * Holds GRID or LIST; setType changes it and rebinds every row, and getItemViewType returns it
     * for every row that is not a seat-managed node.
     */
    var recyclerViewType: Int = 1
    /**
     * Each callback gets the row's JSON element and its adapter position; a callback left null
     * makes the matching tap do nothing.
     */
    var onItemClick: ((JsonElement, Int) -> Unit)? = null
    var onPlusClick: ((JsonElement, Int) -> Unit)? = null
    var onMinusClick: ((JsonElement, Int) -> Unit)? = null
    var onVariClick: ((JsonElement, Int) -> Unit)? = null
    /**
     * Set in onCreateViewHolder and used by bindViews, so it is always initialised before any
     * binding runs.
     */
    lateinit var context: Context
    /**
     * The list currently on screen: either mDataList or the last filter result published on the UI
     * thread.
     */
    var filteredDataList: JsonArray = JsonArray()
    /**
     * Full list searched by the filter for any non-empty query; it stays empty until setAll is
     * called, so until then every search returns no rows.
     */
    var alldDataList: JsonArray = JsonArray()
    /**
     * When true, list rows hide the variant button and show the article's own "qta" value in place
     * of the cart count.
     */
    var isVariantiTastiera: Boolean = false

    /**
     * GRID and LIST pick the row layout; the NODO values are view types for rows whose
     * "GestionePosti" is 1.
     */
    companion object {
        const val GRID = 0
        const val LIST = 1
        const val NODO_GRID = 10
        const val NODO_LIST = 11
    }

    /**
     * Both names refer to one array until setList or a filter result replaces filteredDataList.
     */
    init {
        filteredDataList = mDataList
    }

    /**
     * For example, with recyclerViewType LIST a row whose GestionePosti is 1 gives NODO_LIST (11),
     * while a GestionePosti of 0 or a missing key gives LIST (1).
     */
    override fun getItemViewType(position: Int): Int {
        val element = filteredDataList.get(position)
        if (element.asJsonObject != null && element.asJsonObject.has("GestionePosti")) {
            val art = element.asJsonObject
            val isNode = art.get("GestionePosti")
            // Only the exact value 1 marks a node; any other number falls through to the plain
            // layout type.
            if (isNode.asInt == 1) {
                if (recyclerViewType == LIST) {
                    return NODO_LIST
                } else {
                    return NODO_GRID
                }
            }
        }
        return recyclerViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        // The view type chooses the layout, and viewType is whatever getItemViewType returned for
        // that row.
        return when (viewType) {
            GRID -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_products_row_grid, parent, false)
                GridViewHolder(v)
            }
            LIST -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_products_row_list, parent, false)
                ListViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_products_row_list, parent, false)
                ListViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both holder classes implement RoomViewHolder, so this cast works for every type
        // onCreateViewHolder can create.
        val holder = holder as RoomViewHolder
        val element = filteredDataList.get(position)
        holder.bindViews(element.asJsonObject as JsonObject)
    }

    override fun getItemCount(): Int {
        return filteredDataList.size()
    }

    /**
     * Grid card for one row. Holders are recycled, so every branch of bindViews resets image,
     * size, text, count visibility, swipe state and listeners left over from a previous row.
     */
    inner class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RoomViewHolder {
        val adapter = this@ProductsAdapter

        val swipeLayout: SwipeRevealLayout = itemView.findViewById(R.id.products_row_grid_swipe_layout)
        val cardView: CardView = itemView.findViewById(R.id.products_row_grid_card)
        val nomeTxt: TextView = itemView.findViewById(R.id.products_row_grid_nome)
        val prodImage: SimpleDraweeView = itemView.findViewById(R.id.products_row_grid_image)
        val countTxt: TextView = itemView.findViewById(R.id.products_row_grid_count)
        val variBtn: ImageButton = itemView.findViewById(R.id.products_row_grid_varianti)
        val plusBtn: ImageButton = itemView.findViewById(R.id.products_row_grid_plus)
        val minBtn: ImageButton = itemView.findViewById(R.id.products_row_grid_minus)

        /**
         * Checks for an article row first and returns once it is bound; only rows without a
         * non-null "articolo" go on to the folder branch, and a row that matches neither keeps the
         * previous row's views.
         */
        override fun bindViews(row: JsonObject) {
            val sharedPref = StateManager.GetSharedPrefs(context)
            // An article row's name comes from articolo.nome, or from the row's "nodo" when the
            // name is null or missing.
            if (row.has("articolo")) {
                val isNode = row.get("articolo")
                if (!isNode.isJsonNull) {
                    prodImage.setImageResource(R.drawable.ic_dish)
                    // getDimension returns pixels, so dividing by density gives a dp value that is
                    // passed to StateManager.getPixelFromDp; width and height are set equal so the
                    // image is square.
                    val param = prodImage.layoutParams as ConstraintLayout.LayoutParams
                    param.width = StateManager.getPixelFromDp(context, context.resources.getDimension(R.dimen.product_image_grid_size) / context.resources.displayMetrics.density)
                    param.height = param.width
                    prodImage.layoutParams = param
                    val articolo = row.getAsJsonObject("articolo")
                    if (articolo.has("nome") && !articolo.get("nome").isJsonNull) {
                        nomeTxt.setText(articolo.get("nome").asString.trim())
                    } else if (row.has("nodo") && !row.get("nodo").isJsonNull) {
                        nomeTxt.setText(row.get("nodo").asString.trim())
                    }
                    nomeTxt.setTextColor(context.resources.getColor(R.color.black))

                    countTxt.visibility = View.VISIBLE

                    // Without an "idarticolo", the placeholder dish icon stays and the count text
                    // is left as it was from the recycled row.
                    if (row.has("idarticolo") && !row.get("idarticolo").isJsonNull) {
                        var host = sharedPref.getString("base_host", context.getString(R.string.pref_default_base_host))
                        var idnegozio = sharedPref.getString("idnegozio", "")!!
                        var idarticolo = row.get("idarticolo").asInt

                        // The image URL is built from the "base_host" preference (or the default
                        // host resource), the shop id and the article id, and asks for the small
                        // size.
                        var url = host + "/webapi/Handlers/handlerArticoli.ashx?idnegozio=" + idnegozio + "&idarticolo=" + idarticolo + "&lobsize=small"
                        // FULL_FETCH as the lowest permitted level lets Fresco go to the network
                        // when the image is in neither cache.
                        var request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                .setRequestPriority(Priority.HIGH)
                                .build()

                        // Passing the old controller lets Fresco reuse the controller this
                        // recycled view already holds instead of creating a new one for each bind.
                        var controller = Fresco.newDraweeControllerBuilder().setOldController(prodImage.controller).setImageRequest(request).build()
                        prodImage.controller = controller

                        // The count is looked up from the cart by article id at bind time, so the
                        // adapter must be rebound after the cart changes for the number to update.
                        var count = StateManager.cartCountArticolo(idarticolo)
                        countTxt.text = count.toString()
                        if (count > 0) {
                            countTxt.setTextColor(context.resources.getColor(R.color.colorPrimary))
                        }
                        else {
                            countTxt.setTextColor(context.resources.getColor(R.color.black))
                        }
                    }

                    // Unlocking and closing without animation makes article rows swipeable again
                    // and starts each one closed, even if the recycled view was open.
                    swipeLayout.setLockDrag(false)
                    swipeLayout.close(false)

                    // Every handler re-reads the row at the holder's position when the click
                    // happens. A tap on the card opens or closes the row; the plus, minus and
                    // variant listeners change the cart first.
                    cardView.setOnClickListener(GridSwipeItemClickListener(this))
                    minBtn.setOnClickListener(GridMinusClickListener(this, row, articolo))
                    plusBtn.setOnClickListener(GridPlusClickListener(this, row, articolo))
                    variBtn.setOnClickListener(GridVariClickListener(this, row, articolo))

                    return
                }
            }

            // Folder rows are bound only when "Nodi" is present and not JSON null; they use the
            // larger image size and take the name only from "nodo".
            if (row.has("Nodi")) {
                val isNode = row.get("Nodi")
                if (!isNode.isJsonNull) {
                    prodImage.setImageResource(R.drawable.ic_folder)
                    val param = prodImage.layoutParams as ConstraintLayout.LayoutParams
                    param.width = StateManager.getPixelFromDp(context, context.resources.getDimension(R.dimen.product_image_big_grid_size) / context.resources.displayMetrics.density)
                    param.height = param.width
                    prodImage.layoutParams = param
                    if (row.has("nodo") && !row.get("nodo").isJsonNull) {
                        nomeTxt.setText(row.get("nodo").asString.trim())
                        nomeTxt.setTextColor(context.resources.getColor(R.color.blue_dark))
                    }

                    // Folders have no quantity, so the count is hidden rather than cleared.
                    countTxt.visibility = View.GONE

                    if (row.has("idnodo") && !row.get("idnodo").isJsonNull) {
                        var host = sharedPref.getString("base_host", context.getString(R.string.pref_default_base_host))
                        var idnegozio = sharedPref.getString("idnegozio", "")!!
                        var idnodo = row.get("idnodo").asString
                        var url = host + "/webapi/Handlers/handlerNodiTastiera.ashx?idnegozio=" + idnegozio + "&idtastiera=" + StateManager.idTastiera + "&idnodo=" + idnodo + "&lobsize=SMALL"

                        var request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                .setRequestPriority(Priority.HIGH)
                                .build()

                        var controller = Fresco.newDraweeControllerBuilder().setOldController(prodImage.controller).setImageRequest(request).build()
                        prodImage.controller = controller
                    }


                    // The row is closed first and then locked so a folder never stays half open
                    // and cannot be swiped to reveal the cart buttons.
                    swipeLayout.close(false)
                    swipeLayout.setLockDrag(true)

                    // The position is read when the tap happens, and a holder with NO_POSITION
                    // (being removed or not yet laid out) sends no callback.
                    cardView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(filteredDataList.get(adapterPosition), adapterPosition) }
                }
            }
        }
    }

    /**
     * List card for one row; it handles a back entry, article rows and folder rows, returning
     * early from the first two.
     */
    inner class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RoomViewHolder {
        val adapter = this@ProductsAdapter
        val swipeLayout: SwipeRevealLayout = itemView.findViewById(R.id.products_row_list_swipe_layout)
        val cardView: CardView = itemView.findViewById(R.id.products_row_list_card)
        val nomeTxt: TextView = itemView.findViewById(R.id.products_row_list_nome)
        val prodImage: SimpleDraweeView = itemView.findViewById(R.id.products_row_list_image)
        val countTxt: TextView = itemView.findViewById(R.id.products_row_list_count)
        val variBtn: ImageButton = itemView.findViewById(R.id.products_row_list_varianti)
        val plusBtn: ImageButton = itemView.findViewById(R.id.products_row_list_plus)
        val minBtn: ImageButton = itemView.findViewById(R.id.products_row_list_minus)

        override fun bindViews(row: JsonObject) {
            val sharedPref = StateManager.GetSharedPrefs(context)
            // Visibility is set on every bind because a recycled row may come from the opposite
            // mode.
            if(isVariantiTastiera) variBtn.visibility = View.GONE
            else variBtn.visibility = View.VISIBLE
            // A back entry needs "isback" set to true and a "main" array; it shows the previous
            // icon and an upper-case back label, a blank count, and locked swipe.
            if(!row.isJsonNull && row.has("isback") && row.get("isback").asBoolean && row.has("main") && row.get("main").isJsonArray){
                prodImage.setImageResource(R.drawable.ic_previous)
                nomeTxt.text = context.getString(R.string.back).toUpperCase()
                nomeTxt.setTextColor(context.resources.getColor(R.color.colorPrimary))
                countTxt.setText(" ")
                swipeLayout.setLockDrag(true)
                cardView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(filteredDataList.get(adapterPosition), adapterPosition) }
                return
            }
            else if (!row.isJsonNull && row.has("articolo")) {
                // Unlike the grid holder, an article row here needs "articolo" to be a JSON
                // object; a primitive value falls through to the folder check.
                val isNode = row.get("articolo")
                if (isNode.isJsonObject) {
                    prodImage.setImageResource(R.drawable.ic_dish)
                    val articolo = row.getAsJsonObject("articolo")
                    if (articolo.has("nome") && !articolo.get("nome").isJsonNull) {
                        nomeTxt.setText(articolo.get("nome").asString.trim())
                    } else if (row.has("nodo") && !row.get("nodo").isJsonNull) {
                        nomeTxt.setText(row.get("nodo").asString.trim())
                    }
                    nomeTxt.setTextColor(context.resources.getColor(R.color.black))

                    countTxt.visibility = View.VISIBLE

                    if (row.has("idarticolo") && !row.get("idarticolo").isJsonNull) {
                        var host = sharedPref.getString("base_host", context.getString(R.string.pref_default_base_host))
                        var idnegozio = sharedPref.getString("idnegozio", "")!!
                        var idarticolo = row.get("idarticolo").asInt

                        var url = host + "/webapi/Handlers/handlerArticoli.ashx?idnegozio=" + idnegozio + "&idarticolo=" + idarticolo + "&lobsize=small"
                        var request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                .setRequestPriority(Priority.HIGH)
                                .build()

                        var controller = Fresco.newDraweeControllerBuilder().setOldController(prodImage.controller).setImageRequest(request).build()
                        prodImage.controller = controller

                        // In variant mode the number comes from articolo.qta instead of the cart;
                        // if "qta" is missing the count text keeps its previous value.
                        if(isVariantiTastiera){
                            if(articolo.has("qta")){
                                var quantita = articolo.get("qta").asInt;
                                countTxt.text = quantita.toString()
                                // Any non-zero quantity, including negative ones, is shown in the
                                // primary colour; only zero is black.
                                if (quantita > 0 || quantita < 0) {
                                    countTxt.setTextColor(context.resources.getColor(R.color.colorPrimary))
                                }
                                else {
                                    countTxt.setTextColor(context.resources.getColor(R.color.black))
                                }
                            }
                        }
                        else {
                            var count = StateManager.cartCountArticolo(idarticolo)
                            countTxt.text = count.toString()
                            if (count > 0) {
                                countTxt.setTextColor(context.resources.getColor(R.color.colorPrimary))
                            }
                            else {
                                countTxt.setTextColor(context.resources.getColor(R.color.black))
                            }
                        }
                    }

                    swipeLayout.setLockDrag(false)
                    swipeLayout.close(false)

                    cardView.setOnClickListener(ListSwipeItemClickListener(this))
                    minBtn.setOnClickListener(ListMinusClickListener(this, row, articolo))
                    plusBtn.setOnClickListener(ListPlusClickListener(this, row, articolo))
                    variBtn.setOnClickListener(ArticleClickListener(this, row, articolo))

                    return
                }
            }

            // Folder rows in the list keep the count view visible but blank, so the row's layout
            // stays the same as for article rows.
            if (!row.isJsonNull && row.has("Nodi") && !row.get("Nodi").isJsonNull) {
                    prodImage.setImageResource(R.drawable.ic_folder)
                    if (row.has("nodo") && !row.get("nodo").isJsonNull) {
                        nomeTxt.setText(row.get("nodo").asString.trim())
                        nomeTxt.setTextColor(context.resources.getColor(R.color.blue_dark))
                    }
                    countTxt.visibility = View.VISIBLE
                    countTxt.setText(" ");

                    if (row.has("idnodo") && !row.get("idnodo").isJsonNull) {
                        var host = sharedPref.getString("base_host", context.getString(R.string.pref_default_base_host))
                        var idnegozio = sharedPref.getString("idnegozio", "")!!
                        var idnodo = row.get("idnodo").asString
                        var url = host + "/webapi/Handlers/handlerNodiTastiera.ashx?idnegozio=" + idnegozio + "&idtastiera=" + StateManager.idTastiera + "&idnodo=" + idnodo + "&lobsize=SMALL"
                        if(Constants.DEBUG) Log.i(TAG, url.toString());
                        var request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                .setRequestPriority(Priority.HIGH)
                                .build()

                        var controller = Fresco.newDraweeControllerBuilder().setOldController(prodImage.controller).setImageRequest(request).build()
                        prodImage.controller = controller
                    }
                    // Same close-then-lock order as the grid folder branch, so folders cannot be
                    // swiped open.
                    swipeLayout.close(false)
                    swipeLayout.setLockDrag(true)
                    cardView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(filteredDataList.get(adapterPosition), adapterPosition) }
            }
        }
    }

    /**
     * Common binding contract that lets onBindViewHolder treat grid and list holders alike.
     */
    interface RoomViewHolder {
        fun bindViews(row: JsonObject)
    }

    /**
     * A null array becomes an empty list. A non-empty list is sorted by its display name and
     * copied into a new JsonArray, which also becomes the shown list, so any active filter result
     * is dropped.
     */
    fun setList(array: JsonArray?) {
        if (array != null) {
            mDataList = array
        } else {
            mDataList = JsonArray()
        }

        // The sort key is articolo.nome, else "nodo", else "". compareBy uses plain String order,
        // which is case-sensitive: "", "Bevande", "Pizza", "acqua" is the resulting order.
        if(mDataList.size() > 0){
            var list = mDataList.sortedWith(compareBy<JsonElement> {
                val row = it.asJsonObject
                if (row.has("articolo") && !row.get("articolo").isJsonNull && row.getAsJsonObject("articolo").has("nome") && !row.getAsJsonObject("articolo").get("nome").isJsonNull)
                    row.getAsJsonObject("articolo").get("nome").asString
                else if (row.has("nodo") && !row.get("nodo").isJsonNull)
                    row.get("nodo").asString
                else ""
            })
            var newArray = JsonArray()
            list.forEach {
                newArray.add(it)
            }
            mDataList = newArray
        }

        // The sorted list is shown directly and the whole view is rebound.
        filteredDataList = mDataList
        notifyDataSetChanged();
    }

    /**
     * Builds the filter's search list the same way as setList sorts the shown list, but it does
     * not touch filteredDataList or notify the view.
     */
    fun setAll(array: JsonArray?) {
        if (array != null) {
            alldDataList = array
        } else {
            alldDataList = JsonArray()
        }
        if(alldDataList.size() > 0){
            var list = alldDataList.sortedWith(compareBy<JsonElement> {
                val row = it.asJsonObject
                if (row.has("articolo") && !row.get("articolo").isJsonNull && row.getAsJsonObject("articolo").has("nome") && !row.getAsJsonObject("articolo").get("nome").isJsonNull)
                    row.getAsJsonObject("articolo").get("nome").asString
                else if (row.has("nodo") && !row.get("nodo").isJsonNull)
                    row.get("nodo").asString
                else ""
            })
            var newArray = JsonArray()
            list.forEach {
                newArray.add(it)
            }
            alldDataList = newArray
        }
    }

    /**
     * A full rebind is needed because getItemViewType depends on this value and every visible row
     * must be recreated with the new layout.
     */
    fun setType(type: Int) {
        recyclerViewType = type
        notifyDataSetChanged()
    }

    /**
     * Positions refer to the shown (filtered) list, and a position at or past its end is ignored.
     */
    fun toggleSelect(pos: Int) {
        if (filteredDataList.size() > pos) {
            var art = filteredDataList.get(pos)
            var selected: Boolean = false
            // Only rows that already have a "selected" key are flipped; rows without it stay
            // unselected, but the item is still redrawn.
            if (art.asJsonObject != null && art.asJsonObject.has("selected")) {
                selected = art.asJsonObject.get("selected").asBoolean
                art.asJsonObject.remove("selected")
                art.asJsonObject.addProperty("selected", !selected)
            }
            notifyItemChanged(pos)
        }
    }

    /**
     * Scans mDataList whatever filter is active, and collects rows whose "selected" is true.
     */
    fun getSelected(): JsonArray {
        var array = JsonArray()
        for (art in mDataList) {
            if (art.asJsonObject != null && art.asJsonObject.has("selected")) {
                if (art.asJsonObject.get("selected").asBoolean) array.add(art)
            }
        }
        return array
    }

    /**
     * Gives the fast scroller the same name that sorting uses: articolo.nome, else "nodo" for
     * article rows; "nodo" for folder rows; "" otherwise.
     */
    override fun getSectionName(position: Int): String {
        val element = filteredDataList.get(position)
        if (element.asJsonObject != null) {
            if (element.asJsonObject.has("articolo")) {
                val art = element.asJsonObject.get("articolo")
                if (!art.isJsonNull) {
                    val articolo = element.asJsonObject.getAsJsonObject("articolo")
                    if (articolo.has("nome") && !articolo.get("nome").isJsonNull) {
                        return articolo.get("nome").asString
                    }
                    if (element.asJsonObject.has("nodo") && !element.asJsonObject.get("nodo").isJsonNull) {
                        return element.asJsonObject.get("nodo").asString
                    }
                }
            }
            // Reached for rows without a usable article name or nodo, so a folder row needs both a
            // non-null "Nodi" and "nodo" to get a section name.
            if (element.asJsonObject.has("Nodi")) {
                val art = element.asJsonObject.get("Nodi")
                if (!art.isJsonNull && element.asJsonObject.has("nodo") && !element.asJsonObject.get("nodo").isJsonNull) {
                    return element.asJsonObject.get("nodo").asString
                }
            }
        }
        return ""
    }

    /**
     * Matching ignores case on both sides: the query "piz" matches an article named "Pizza
     * Margherita" and a folder whose nodo is "PIZZE".
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint?.toString() ?: ""
                // Runs on the filter's worker thread: the shown list changes only in
                // publishResults, on the UI thread.
                val filterResults = Filter.FilterResults()
                // An empty or null query brings back the sorted base list rather than the full
                // search list.
                if (charString.isEmpty()) {
                    filterResults.values = mDataList
                } else {
                    var filtered: JsonArray = JsonArray()
                    // Safe calls make a missing "articolo", "nome", "Nodi" or "nodo" count as no
                    // match instead of failing; an article matches on articolo.nome, a folder on
                    // "nodo".
                    val filteredList = alldDataList
                            .filter {
                                (it.asJsonObject.get("articolo")?.isJsonNull == false &&
                                        it.asJsonObject.get("articolo").asJsonObject.get("nome")?.isJsonNull == false &&
                                        it.asJsonObject.get("articolo").asJsonObject.get("nome").asString.toLowerCase().contains(charString.toLowerCase())) ||
                                        (it.asJsonObject.get("Nodi")?.isJsonNull == false &&
                                                it.asJsonObject.get("nodo")?.isJsonNull == false &&
                                                it.asJsonObject.get("nodo").asString.toLowerCase().contains(charString.toLowerCase()))
                            }
                    filteredList.forEach {
                        filtered.add(it)
                    }
                    filterResults.values = filtered
                }

                return filterResults
            }

            /**
             * A missing result gives an empty shown list, and the whole list is rebound because
             * its size may have changed.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results?.values != null)
                    filteredDataList = results.values as JsonArray
                else filteredDataList = JsonArray()
                notifyDataSetChanged()
            }
        }
    }
    fun closeAll(){

    }
}
