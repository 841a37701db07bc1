/*
 * Binds a two-level list of cart items to an Android ExpandableListView. Each top-level CartItem
 * becomes a group row with an expand icon, name, thumbnail and count, and the entries of its
 * groupList become child rows. getChildView either builds a plain swipeable row, or, when the
 * child's articolo JSON has non-empty variant arrays, builds a nested
 * SecondLevelExpandableListView driven by OrderVariantiAdapter. Taps, edits, deletions and
 * variant-keyboard requests go out through the nullable callback fields. Deletions change
 * mDataList in place and then call notifyDataSetChanged, and setList and setType replace state and
 * refresh the same way.
 */
package it.solravia.waiter.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import it.solravia.waiter.R
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.SecondLevelExpandableListView
import it.solravia.waiter.helper.StateManager

/**
 * mDataList is held by reference, so the trash and variant-delete handlers remove entries from the
 * caller's own list.
 */
class OrderAdapter(private val context: Context, private var mDataList: ArrayList<CartItem>) : BaseExpandableListAdapter() {
    private val TAG = OrderAdapter::class.java.simpleName
    private val layoutInflater: LayoutInflater
    /**
     * Called with the child row and its position in the group, after a tap on a card whose swipe
     * is not locked.
     */
    var onChildClick: ((CartItem, Int) -> Unit)? = null
    var onChildEditClick: ((CartItem, Int) -> Unit)? = null
    /**
     * Receives the child row that owns the nested variant list, the variant that was tapped, and
     * the child's position.
     */
    var onChildEditVarClick: ((CartItem, CartItem, Int) -> Unit)? = null
    var onChildDelClick: ((CartItem, Int) -> Unit)? = null
    /**
     * Despite its name, this receives the child row and its enclosing group, not the variant that
     * was tapped.
     */
    var onChildVarTastVarClick: ((CartItem, CartItem, Int) -> Unit)? = null
    var onChildVarTastClick: ((CartItem, Int) -> Unit)? = null

    /**
     * Holds ORDER_PREV or ORDER_CUR and starts as ORDER_CUR; only setType changes it.
     */
    var listViewType = ORDER_CUR

    init {
        // The inflater is looked up once here and reused for every group and child view.
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getGroup(listPosition: Int): Any {
        return this.mDataList[listPosition]
    }

    override fun getGroupCount(): Int {
        return this.mDataList.size
    }

    override fun getGroupId(listPosition: Int): Long {
        // Ids are plain positions, and hasStableIds returns false, so the list does not treat an
        // id as the same item after the data changes.
        return listPosition.toLong()
    }

    override fun getGroupView(listPosition: Int, isGroupExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var groupView: View
        val item = getGroup(listPosition) as CartItem

        // A recycled group view is reused as is, so every field below must be set again or cleared
        // on each bind.
        if (convertView == null) {
            groupView = layoutInflater.inflate(R.layout.fragment_order_row_group, null)
        } else {
            groupView = convertView
        }

        val card = groupView.findViewById<View>(R.id.order_row_group_card) as CardView
        val plusminus = groupView.findViewById<View>(R.id.order_row_group_plusminus) as ImageView
        val nome = groupView.findViewById<View>(R.id.order_row_group_nome) as TextView
        val img = groupView.findViewById<View>(R.id.order_row_group_image) as SimpleDraweeView
        val count = groupView.findViewById<View>(R.id.order_row_group_count) as TextView

        val SP = StateManager.GetSharedPrefs(context)

        // The icon shows the action a tap will take: minus when the group is open, plus when it is
        // closed.
        if (isGroupExpanded) {
            plusminus.setImageDrawable(context.resources.getDrawable(R.drawable.ic_minus_black))
        }
        else {
            plusminus.setImageDrawable(context.resources.getDrawable(R.drawable.ic_plus_black))
        }

        // With no articolo, the name, image and count are cleared, so a recycled view shows
        // nothing of the item it held before.
        if (item.articolo == null || item.articolo?.isJsonNull!!) {
            nome.text = ""
            count.text = ""
            img.setImageURI(null as String?)
            return groupView
        }

        if (item.articolo != null && !item.articolo!!.isJsonNull) {
            val articolo = item.articolo!!

            // The name is taken from the first key that is present and non-null: articolo.nome,
            // then articolo.articolo.nome, then articolo.articolo.nodo.
            if (articolo.has("nome") && !articolo.get("nome").isJsonNull) {
                nome.text = articolo["nome"]!!.asString.trim()
            }
            else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").asJsonObject.has("nome") && !articolo.get("articolo").asJsonObject.get("nome").isJsonNull) {
                nome.text = articolo.get("articolo").asJsonObject.get("nome").asString.trim()
            }
            else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").asJsonObject.has("nodo") && !articolo.get("articolo").asJsonObject.get("nodo").isJsonNull) {
                nome.text = articolo.get("articolo").asJsonObject.get("nodo").asString.trim()
            }

            nome.setTextColor(context.resources.getColor(R.color.black))


            // The thumbnail URL is built from the base_host preference (or its string-resource
            // default), the idnegozio preference and the top-level idarticolo. It is set only when
            // idarticolo is present.
            if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                val base_host = SP.getString("base_host", context.getString(R.string.pref_default_base_host))
                // A missing idnegozio preference puts an empty shop id into the URL.
                val negozio = SP.getString("idnegozio", "")!!
                val idArticolo = articolo.get("idarticolo").asInt
                img.setImageURI(base_host + "/webapi/Handlers/handlerArticoli.ashx?idnegozio=" + negozio + "&idarticolo=" + idArticolo + "&lobsize=small")
            }

            // The group shows its stored count, which the delete handlers keep equal to the number
            // of children left.
            count.text = item.count.toString()
        }
        return groupView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        // Children are the entries of the group's groupList, in list order.
        return this.mDataList[listPosition].groupList[expandedListPosition]
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return this.mDataList[listPosition].groupList.size
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        // A child id is only its index within its group, so children of different groups share
        // ids.
        return expandedListPosition.toLong()
    }

    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val row: CartItem = getChild(listPosition, expandedListPosition) as CartItem
        val articolo: JsonObject? = row.articolo

        if (articolo == null || articolo.isJsonNull) {
            // convertView is never reused here because a child can be a plain row or a whole
            // nested list. A child without articolo gets a fresh, unbound row layout.
            return this.layoutInflater.inflate(R.layout.fragment_order_row_list, null)
        }

        Log.i(TAG, "ARTICOLO CHILDVIEW:\n" + articolo)

        // The four variant cases are checked top-level before nested, and all of them fall through
        // to the nested rendering below. Only the final else builds a plain row and returns.
        if (articolo.has("variantiOrdine") && !articolo.get("variantiOrdine").isJsonNull && articolo.get("variantiOrdine").asJsonArray.size() > 0) {
            //Variante
        }
        else if (articolo.has("variantiTastiera") && !articolo.get("variantiTastiera").isJsonNull && articolo.get("variantiTastiera").asJsonArray.size() > 0) {
            //Variante da tastiera
        }
        else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").isJsonObject && articolo.get("articolo").asJsonObject.has("variantiOrdine") && !articolo.get("articolo").asJsonObject.get("variantiOrdine").isJsonNull && articolo.get("articolo").asJsonObject.get("variantiOrdine").asJsonArray.size() > 0) {
            //Variante figlia
        }
        else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").isJsonObject && articolo.get("articolo").asJsonObject.has("variantiTastiera") && !articolo.get("articolo").asJsonObject.get("variantiTastiera").isJsonNull && articolo.get("articolo").asJsonObject.get("variantiTastiera").asJsonArray.size() > 0) {
            //Variante da tastiera figlia
        }
        else {
            //Normalr articolo
            val rowView = this.layoutInflater.inflate(R.layout.fragment_order_row_list, null)

            // Only the last child of a group gets bottom padding. getDimension returns pixels, and
            // dividing by density turns it back into dp for getPixelFromDp. For example, 32 px at
            // density 2.0 gives 16.
            if (expandedListPosition == getChildrenCount(listPosition) - 1) {
                var size = context.resources.getDimension(R.dimen.default_margin_mid)
                size /= context.resources.displayMetrics.density

                val size_px = StateManager.getPixelFromDp(context, size)
                rowView.setPadding(0, 0, 0, size_px)
            }
            else {
                rowView.setPadding(0, 0, 0, 0)
            }

            val swipeLayout = rowView.findViewById<View>(R.id.order_row_list_swipe_layout) as SwipeRevealLayout
            val card = rowView.findViewById<View>(R.id.order_row_list_card) as CardView
            val nome = rowView.findViewById<View>(R.id.order_row_list_nome) as TextView
            val img = rowView.findViewById<View>(R.id.order_row_list_image) as SimpleDraweeView
            val count = rowView.findViewById<View>(R.id.order_row_list_count) as TextView
            val note_layout = rowView.findViewById<View>(R.id.order_row_list_note_layout) as ConstraintLayout
            val note_txt = rowView.findViewById<View>(R.id.order_row_list_note_txt) as TextView
            val editButton = rowView.findViewById<View>(R.id.order_row_list_edit) as ImageButton
            val trashButton = rowView.findViewById<View>(R.id.order_row_list_trash) as ImageButton
            val variantiButton = rowView.findViewById<View>(R.id.order_row_list_varianti) as ImageButton

            // A tap toggles the swipe panel open or shut. When drag is locked, the tap does
            // nothing and onChildClick is not called.
            card.setOnClickListener {
                if (!swipeLayout.isDragLocked) {
                    if (swipeLayout.isOpened) {
                        swipeLayout.close(true)
                    }
                    else {
                        swipeLayout.open(true)
                    }

                    this.onChildClick?.invoke(row, expandedListPosition)
                }
            }

            // Edit passes the row unchanged; the listener decides what editing means.
            editButton.setOnClickListener {
                this.onChildEditClick?.invoke(row, expandedListPosition)
            }

            // Removes this row from its group, sets the group count to the number of children
            // left, and drops the group once it is empty. The callback runs after these changes,
            // and the refresh then rebinds all positions.
            trashButton.setOnClickListener {
                val group: CartItem = getGroup(listPosition) as CartItem

                group.groupList.remove(row)
                // For example, a group with 3 children drops to count 2 after one delete.
                group.count = group.groupList.size

                if (group.groupList.size == 0) {
                    mDataList.remove(group)
                }

                this.onChildDelClick?.invoke(row, expandedListPosition)
                notifyDataSetChanged()
            }

            // The variants button starts hidden and is shown further down only when a variant
            // keyboard applies to this article.
            variantiButton.visibility = View.GONE
            variantiButton.setOnClickListener {
                this.onChildVarTastClick?.invoke(row, expandedListPosition)
            }

            val SP = StateManager.GetSharedPrefs(context)

            if (articolo.has("nome") && !articolo.get("nome").isJsonNull) {
                nome.text = articolo["nome"]!!.asString.trim()
            }
            else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").asJsonObject.has("nome") && !articolo.get("articolo").asJsonObject.get("nome").isJsonNull) {
                nome.text = articolo.get("articolo").asJsonObject.get("nome").asString.trim()
            }
            else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").asJsonObject.has("nodo") && !articolo.get("articolo").asJsonObject.get("nodo").isJsonNull) {
                nome.text = articolo.get("articolo").asJsonObject.get("nodo").asString.trim()
            }

            nome.setTextColor(context.resources.getColor(R.color.black))

            if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {
                val base_host = SP.getString("base_host", context.getString(R.string.pref_default_base_host))
                val negozio = SP.getString("idnegozio", "")!!
                val idArticolo = articolo.get("idarticolo").asInt
                img.setImageURI(base_host + "/webapi/Handlers/handlerArticoli.ashx?idnegozio=" + negozio + "&idarticolo=" + idArticolo + "&lobsize=small")

                // -1 means no keyboard was found for this article in the POS configuration.
                var idtasti = -1

                val config = StateManager.posConfiguration

                // Scans tastiereArticoli and stops at the first entry whose idarticolo equals this
                // article's, taking its idtastiera. Entries without both keys are skipped.
                if (config != null && config.has("tastiereArticoli") && config.get("tastiereArticoli").isJsonArray && config.get("tastiereArticoli").asJsonArray.size() > 0) {
                    val tastiereArticoli = config.get("tastiereArticoli").asJsonArray

                    for (ob in tastiereArticoli) {
                        val item = ob as JsonObject

                        if (item.has("idtastiera") && item.has("idarticolo") && item.get("idarticolo").asInt == idArticolo) {
                            idtasti = item.get("idtastiera").asInt
                            break
                        }
                    }
                }

                // The button is shown when there is a per-article keyboard or the configuration
                // has IdTastieraVarianti greater than 0. Otherwise it stays hidden.
                if (idtasti != -1) {
                    variantiButton.visibility = View.VISIBLE
                } else if (StateManager.posConfiguration != null && StateManager.posConfiguration!!.has("IdTastieraVarianti") && StateManager.posConfiguration!!.get("IdTastieraVarianti").asInt > 0) { //Recupero la configurazione Pos
                    variantiButton.visibility = View.VISIBLE;
                } else {
                    variantiButton.visibility = View.GONE
                }
            }

            // Notes are looked up as Note, then note, then articolo.note. The first two must be
            // non-blank after trimming, and the note row is hidden when none of the three matches.
            if (articolo.has("Note") && !articolo.get("Note").isJsonNull && articolo.get("Note").asString.trim().isNotEmpty()) {
                note_txt.text = context.getString(R.string.note) + ": " + articolo.get("Note").asString.trim()
                note_layout.visibility = View.VISIBLE
            }
            else if (articolo.has("note") && !articolo.get("note").isJsonNull && articolo.get("note").asString.trim().isNotEmpty()) {
                note_txt.text = context.getString(R.string.note) + ": " + articolo.get("note").asString.trim()
                note_layout.visibility = View.VISIBLE
            }
            else if (articolo.has("articolo") && !articolo.get("articolo").isJsonNull && articolo.get("articolo").asJsonObject.has("note") && !articolo.get("articolo").asJsonObject.get("note").isJsonNull) {
                note_txt.text = context.getString(R.string.note) + ": " + articolo.get("articolo").asJsonObject.get("note").asString.trim()
                note_layout.visibility = View.VISIBLE
            }
            else {
                note_layout.visibility = View.GONE
            }

            // The quantity comes from the CartItem, not from the JSON.
            count.text = row.count.toString()

            // States 14 and 15 leave the row swipeable on a white card. Any other state locks the
            // swipe and greys the card, which also blocks the tap handler. A row with no state is
            // treated as unlocked.
            if (articolo.has("idStatoAvanzamento") && !articolo.get("idStatoAvanzamento").isJsonNull) {
                val statoAvanz = articolo.get("idStatoAvanzamento").asInt

                if (statoAvanz == 14 || statoAvanz == 15) {
                    swipeLayout.setLockDrag(false)
                    card.setCardBackgroundColor(context.resources.getColor(R.color.white))
                }
                else {
                    swipeLayout.setLockDrag(true)
                    card.setCardBackgroundColor(context.resources.getColor(R.color.gray_verylight))
                }
            }
            else {
                swipeLayout.setLockDrag(false)
                card.setCardBackgroundColor(context.resources.getColor(R.color.white))
            }

            return rowView
        }

        //Render variante
        val variantList = JsonArray()

        // A top-level array is taken when it holds variants, else the nested one, as in the
        // choice of this rendering path above.
        if (articolo.has("variantiOrdine") && !articolo.get("variantiOrdine").isJsonNull && articolo.get("variantiOrdine").asJsonArray.size() > 0) {
            // Order variants go in first and keyboard variants are appended after them, so 2 order
            // variants and 1 keyboard variant give 3 entries in that order.
            variantList.addAll(articolo.get("variantiOrdine").asJsonArray)
        }
        else if (articolo.has("articolo") && articolo.get("articolo").isJsonObject && articolo.get("articolo").asJsonObject.has("variantiOrdine") && !articolo.get("articolo").asJsonObject.get("variantiOrdine").isJsonNull) {
            variantList.addAll(articolo.get("articolo").asJsonObject.get("variantiOrdine").asJsonArray)
        }

        // Keyboard variants follow the same rule: the top-level array when it is non-empty,
        // otherwise the nested one.
        if (articolo.has("variantiTastiera") && !articolo.get("variantiTastiera").isJsonNull && articolo.get("variantiTastiera").asJsonArray.size() > 0) {
            variantList.addAll(articolo.get("variantiTastiera").asJsonArray)
        }
        else if (articolo.has("articolo") && articolo.get("articolo").isJsonObject && articolo.get("articolo").asJsonObject.has("variantiTastiera") && !articolo.get("articolo").asJsonObject.get("variantiTastiera").isJsonNull) {
            variantList.addAll(articolo.get("articolo").asJsonObject.get("variantiTastiera").asJsonArray)
        }

        // The nested list gets a single group: a new CartItem copying the row's id, JSON and
        // count, whose children are the variants.
        val nestedList = SecondLevelExpandableListView(context)
        val cartItems = ArrayList<CartItem>()
        // A new CartItem is built so that setting its groupList does not touch the row's own
        // groupList.
        val item = CartItem()
        item.idarticolo = row.idarticolo
        item.articolo = row.articolo
        item.count = row.count

        val varList = ArrayList<CartItem>()
        variantList.forEach {
            val normalVar = CartItem()

            // idarticolo is copied only when the variant JSON carries a non-null value for it.
            // Each variant's whole JSON object becomes its articolo.
            if (it.asJsonObject.has("idarticolo") && !it.asJsonObject.get("idarticolo").isJsonNull) {
                normalVar.idarticolo = it.asJsonObject.get("idarticolo").asInt
            }

            normalVar.articolo = it.asJsonObject

            varList.add(normalVar)
        }

        item.groupList = varList
        cartItems.add(item)

        val varAdapter = OrderVariantiAdapter(context, cartItems)
        // Forwards the owning row, the variant and this child's position; the variant's own
        // position is not passed on.
        varAdapter.onChildEditClick = { varItem, varPosition ->
            this.onChildEditVarClick?.invoke(row, varItem, expandedListPosition)
        }

        // Deleting from the nested list removes the whole child row from its group, with the same
        // steps and order as the trash button.
        varAdapter.onChildDelClick = { varItem, varPosition ->
            val group: CartItem = getGroup(listPosition) as CartItem

            group.groupList.remove(row)
            group.count = group.groupList.size

            if (group.groupList.size == 0) {
                mDataList.remove(group)
            }

            this.onChildDelClick?.invoke(row, expandedListPosition)
            notifyDataSetChanged()
        }

        // Forwards the owning row and its group; the tapped variant is not passed on.
        varAdapter.onChildVarTastClick = { varItem, varPosition ->
            val group: CartItem = getGroup(listPosition) as CartItem
            this.onChildVarTastVarClick?.invoke(row, group, expandedListPosition)
        }

        nestedList.setAdapter(varAdapter)
        // Indicators and dividers are cleared so the nested list draws only its own rows.
        nestedList.setGroupIndicator(null)
        nestedList.setChildIndicator(null)
        nestedList.setDivider(null)
        return nestedList
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        // Every child reports itself as selectable, including blank rows without articolo.
        return true
    }

    /**
     * A null list becomes a new empty list. A non-null list is kept by reference and later changed
     * in place by deletions.
     */
    fun setList(list: ArrayList<CartItem>?) {
        if (list != null) {
            this.mDataList = list
        }
        else {
            this.mDataList = ArrayList()
        }

        notifyDataSetChanged()
    }

    /**
     * Stores the type and rebinds every visible row.
     */
    fun setType(type: Int) {
        listViewType = type
        notifyDataSetChanged()
    }

    companion object {
        /**
         * The two values accepted for listViewType.
         */
        const val ORDER_PREV = 0
        const val ORDER_CUR = 1
    }
}
