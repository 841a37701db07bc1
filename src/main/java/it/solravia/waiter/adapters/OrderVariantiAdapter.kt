/*
 * Feeds a list of CartItem groups into an expandable list. Each group row shows a cart item's
 * name, image, note and count. Its child rows show the entries of that item's groupList, and each
 * child has swipe-to-reveal edit, delete and variant buttons. Data goes from mDataList through
 * getGroup and getChild into the view builders, which read each item's articolo JsonObject and try
 * several key names in turn. The host listens for taps through the public lambda properties. Image
 * and keyboard lookups depend on the shared state in StateManager: the preferences and
 * posConfiguration.
 */
package it.solravia.waiter.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import it.solravia.waiter.R
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.StateManager

/**
 * The constructor arguments are stored into the nullable fields by the init block. Every later
 * access unwraps them with !!, so they must stay non-null; setList keeps this rule by swapping
 * null input for an empty list.
 */
class OrderVariantiAdapter(context: Context, data: List<CartItem>) : BaseExpandableListAdapter() {

    /**
     * These are the values kept in listViewType. The field starts as ORDER_CUR, and setType
     * replaces it and redraws the list.
     */
    companion object {
        const val ORDER_PREV = 0
        const val ORDER_CUR = 1
    }

    private var context: Context? = null
    private var mDataList: List<CartItem>? = null
    /**
     * Every callback receives the child CartItem and its position inside its own group, not the
     * group's position in the list.
     */
    var onChildClick: ((CartItem, Int) -> Unit)? = null
    var onChildDelClick: ((CartItem, Int) -> Unit)? = null
    var onChildEditClick: ((CartItem, Int) -> Unit)? = null
    var onChildVarTastClick: ((CartItem, Int) -> Unit)? = null
    var listViewType = ORDER_CUR
    private val TAG = OrderVariantiAdapter::class.java.simpleName

    init {
        this.context = context
        this.mDataList = data
    }

    /**
     * Returns the CartItem at that group position. Callers cast the result back to CartItem.
     */
    override fun getGroup(listPosition: Int): Any {
        return mDataList!![listPosition]
    }

    override fun getGroupCount(): Int {
        return mDataList!!.size
    }

    /**
     * Ids are just positions. hasStableIds returns false, so the list does not expect an id to
     * follow an item when the data changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Reuses the recycled convertView when one is given; otherwise it inflates the group layout
     * with no parent. All fields are filled only when the item has a non-null articolo.
     */
    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val row = getGroup(listPosition) as CartItem
        var convertView = convertView
        if (convertView == null) {
            val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.fragment_order_row_varianti_group, null)
        }
        val itemCard = convertView!!.findViewById<View>(R.id.order_row_varianti_group_card) as CardView
        val expandedIndicator = convertView.findViewById<View>(R.id.order_row_varianti_group_plusminus) as ImageView
        val itemName = convertView.findViewById<View>(R.id.order_row_varianti_group_nome) as TextView
        val itemImage = convertView.findViewById<View>(R.id.order_row_varianti_group_image) as SimpleDraweeView
        val itemQty = convertView.findViewById<View>(R.id.order_row_varianti_group_count) as TextView
        val noteLayout = convertView.findViewById<View>(R.id.order_row_varianti_group_note_layout) as ConstraintLayout
        val noteText = convertView.findViewById<View>(R.id.order_row_varianti_group_note_txt) as TextView
        val preferences = StateManager.GetSharedPrefs(context!!)

        // A minus icon marks an expanded group and a plus icon a collapsed one, so the icon tracks
        // the state the list passes in.
        if (isExpanded) {
            expandedIndicator.setImageDrawable(context!!.getResources().getDrawable(R.drawable.ic_minus_black))
        } else {
            expandedIndicator.setImageDrawable(context!!.getResources().getDrawable(R.drawable.ic_plus_black))
        }


        if (row.articolo != null && !row.articolo!!.isJsonNull) {

            // The name is looked up in this order: top-level "nome", then articolo.nome, then
            // articolo.nodo. If none of them is present, the TextView keeps whatever text it
            // already had.
            if (row.articolo!!.has("nome") && !row.articolo!!.get("nome").isJsonNull) {
                itemName.text = row.articolo!!.get("nome").asString.trim { it <= ' ' }
            } else if (row.articolo!!.has("articolo") && !row.articolo!!.get("articolo").isJsonNull && row.articolo!!.get("articolo").asJsonObject.has("nome") && !row.articolo!!.get("articolo").asJsonObject.get("nome").isJsonNull) {
                itemName.text = row.articolo!!.get("articolo").asJsonObject.get("nome").asString.trim { it <= ' ' }
            } else if (row.articolo!!.has("articolo") && !row.articolo!!.get("articolo").isJsonNull && row.articolo!!.get("articolo").asJsonObject.has("nodo") && !row.articolo!!.get("articolo").asJsonObject.get("nodo").isJsonNull) {
                itemName.text = row.articolo!!.get("articolo").asJsonObject.get("nodo").asString.trim { it <= ' ' }
            }

            itemName.setTextColor(context!!.getResources().getColor(R.color.black))

            // The image URL is built from the "base_host" preference (defaulting to a string
            // resource), the "idnegozio" preference (defaulting to empty) and the article id. For
            // idarticolo 42 it ends in
            // "handlerArticoli.ashx?idnegozio=<shop>&idarticolo=42&lobsize=small".
            if (row.articolo!!.has("idarticolo") && !row.articolo!!.get("idarticolo").isJsonNull) {
                val host = preferences.getString("base_host", context!!.getString(R.string.pref_default_base_host))
                val idnegozio = preferences.getString("idnegozio", "")!!
                itemImage.setImageURI(host + "/webapi/Handlers/handlerArticoli.ashx?idnegozio=" + idnegozio + "&idarticolo=" + row.articolo!!.get("idarticolo").asInt + "&lobsize=small")
            }

            // The note keys are tried in this order: "Note", then "note", each only when its text
            // is non-blank after trimming. Last comes the nested articolo.note, which is shown
            // whenever it is present and non-null, even if it trims to empty. When no key matches,
            // the note area is removed from the layout.
            if (row.articolo!!.has("Note") && !row.articolo!!.get("Note").isJsonNull && row.articolo!!.get("Note").asString.trim { it <= ' ' }.length > 0) {
                val note = row.articolo!!.get("Note").asString.trim { it <= ' ' }
                noteText.text = context!!.getString(R.string.note) + ": " + note
                noteLayout.visibility = View.VISIBLE
            } else if (row.articolo!!.has("note") && !row.articolo!!.get("note").isJsonNull && row.articolo!!.get("note").asString.trim { it <= ' ' }.length > 0) {
                val note = row.articolo!!.get("note").asString.trim { it <= ' ' }
                noteText.text = context!!.getString(R.string.note) + ": " + note
                noteLayout.visibility = View.VISIBLE
            } else if (row.articolo!!.has("articolo") && !row.articolo!!.get("articolo").isJsonNull && row.articolo!!.get("articolo").asJsonObject.has("note") && !row.articolo!!.get("articolo").asJsonObject.get("note").isJsonNull) {
                val note = row.articolo!!.get("articolo").asJsonObject.get("note").asString.trim { it <= ' ' }
                noteText.text = context!!.getString(R.string.note) + ": " + note
                noteLayout.visibility = View.VISIBLE
            } else {
                noteLayout.visibility = View.GONE
            }

            // row.count is the group's displayed quantity. The child delete handler resets it to
            // the number of remaining children.
            itemQty.text = Integer.toString(row.count)
        }


        return convertView
    }

    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        // A child is an entry of the group's groupList, so child positions index that list.
        return mDataList!![listPosition].groupList.get(expandedListPosition)
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    /**
     * When the child's articolo is a valid object, the row is built by getChildRowView. Otherwise
     * a plain fragment_order_row_list is inflated and no data is bound to it. The recycled
     * convertView is not used on either path.
     */
    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val row = getChild(listPosition, expandedListPosition) as CartItem
        if (row.articolo != null && !row.articolo!!.isJsonNull) return getChildRowView(convertView, row, row.articolo, expandedListPosition, listPosition) else {
            val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.fragment_order_row_list, null)
        }
        return convertView
    }

    /**
     * Inflates a fresh child layout on every call, so the convertView argument is overwritten.
     * item is the child CartItem passed to callbacks, and row is its articolo JSON, which supplies
     * every displayed value.
     */
    private fun getChildRowView(convertView: View?, item: CartItem, row: JsonObject?, expandedListPosition: Int, listPosition: Int): View {
        var convertView = convertView

        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = layoutInflater.inflate(R.layout.fragment_order_row_varianti_list, null)

        // Only the last child of a group gets bottom padding, which sets the group's block apart
        // from the next group. The margin dimension, read in pixels, is divided by the screen
        // density to get a dp value, which getPixelFromDp turns back into pixels.
        if (expandedListPosition == getChildrenCount(listPosition) - 1) {
            val pixels = StateManager.getPixelFromDp(context!!, context!!.getResources().getDimension(R.dimen.default_margin_mid) / context!!.getResources().getDisplayMetrics().density)
            convertView!!.setPadding(0, 0, 0, pixels)
        } else {
            convertView!!.setPadding(0, 0, 0, 0)
        }

        val swipeLayout = convertView.findViewById<View>(R.id.order_row_varianti_list_swipe_layout) as SwipeRevealLayout
        val itemCard = convertView.findViewById<View>(R.id.order_row_varianti_list_card) as CardView
        val itemName = convertView.findViewById<View>(R.id.order_row_varianti_list_nome) as TextView
        val itemImage = convertView.findViewById<View>(R.id.order_row_varianti_list_image) as SimpleDraweeView
        val itemQty = convertView.findViewById<View>(R.id.order_row_varianti_list_count) as TextView
        val noteLayout = convertView.findViewById<View>(R.id.order_row_varianti_list_note_layout) as ConstraintLayout
        val noteText = convertView.findViewById<View>(R.id.order_row_varianti_list_note_txt) as TextView
        val itemEdit = convertView.findViewById<View>(R.id.order_row_varianti_list_edit) as ImageButton
        val itemDel = convertView.findViewById<View>(R.id.order_row_varianti_list_trash) as ImageButton
        val itemVarTasti = convertView.findViewById<View>(R.id.order_row_varianti_list_varianti) as ImageButton
        // A tap on the card toggles the swipe panel open or closed and then fires onChildClick.
        // Rows whose drag is locked ignore the tap completely, callback included.
        itemCard.setOnClickListener {
            if (!swipeLayout.isDragLocked()) {
                if (swipeLayout.isOpened()) {
                    swipeLayout.close(true)
                } else {
                    swipeLayout.open(true)
                }
                if (onChildClick != null) {
                    onChildClick!!.invoke(item, expandedListPosition)
                }
            }
        }

        itemEdit.setOnClickListener {
            if (onChildEditClick != null) {
                onChildEditClick!!.invoke(item, expandedListPosition)
            }
        }

        // Deletion removes the child from its parent group's list and sets the group's count to
        // the remaining size; for example, 3 children become 2 and the group shows 2. The host
        // callback then runs, and the list is redrawn last. The position passed to the callback is
        // the one captured when the row was bound.
        itemDel.setOnClickListener {
            val cartItem = getGroup(listPosition) as CartItem
            cartItem.groupList.remove(item)
            cartItem.count = cartItem.groupList.size
            if (onChildDelClick != null) {
                onChildDelClick!!.invoke(item, expandedListPosition)
            }
            notifyDataSetChanged()
        }

        // The variant button starts hidden. It can only become visible in the idarticolo branch
        // below, so rows without an article id never show it.
        itemVarTasti.setVisibility(View.GONE)
        itemVarTasti.setOnClickListener {
            if (onChildVarTastClick != null) {
                onChildVarTastClick!!.invoke(item, expandedListPosition)
            }
        }

        val preferences = StateManager.GetSharedPrefs(context!!)

        if (row!!.has("nome") && !row.get("nome").isJsonNull) {
            itemName.text = row.get("nome").asString.trim { it <= ' ' }
        } else if (row.has("articolo") && !row.get("articolo").isJsonNull && row.get("articolo").asJsonObject.has("nome") && !row.get("articolo").asJsonObject.get("nome").isJsonNull) {
            itemName.text = row.get("articolo").asJsonObject.get("nome").asString.trim { it <= ' ' }
        } else if (row.has("articolo") && !row.get("articolo").isJsonNull && row.get("articolo").asJsonObject.has("nodo") && !row.get("articolo").asJsonObject.get("nodo").isJsonNull) {
            itemName.text = row.get("articolo").asJsonObject.get("nodo").asString.trim { it <= ' ' }
        }

        itemName.setTextColor(context!!.getResources().getColor(R.color.black))

        if (row.has("idarticolo") && !row.get("idarticolo").isJsonNull) {
            val host = preferences.getString("base_host", context!!.getString(R.string.pref_default_base_host))
            val idnegozio = preferences.getString("idnegozio", "")!!
            val idarticolo = row.get("idarticolo").asInt
            itemImage.setImageURI(host + "/webapi/Handlers/handlerArticoli.ashx?idnegozio=" + idnegozio + "&idarticolo=" + idarticolo + "&lobsize=small")
            // -1 means no article-specific keyboard was found. The loop takes the first
            // tastiereArticoli entry that has an idtastiera and whose idarticolo matches this
            // row's; each array element is cast to JsonObject.
            var idtasterinoArticolo = -1
            if (StateManager.posConfiguration != null && StateManager.posConfiguration!!.has("tastiereArticoli") && StateManager.posConfiguration!!.get("tastiereArticoli").isJsonArray && StateManager.posConfiguration!!.get("tastiereArticoli").asJsonArray.size() > 0) {
                for (obj in StateManager.posConfiguration!!.get("tastiereArticoli").asJsonArray) {
                    val jo = obj as JsonObject
                    if (jo.has("idtastiera") && jo.has("idarticolo") && jo.get("idarticolo").asInt == idarticolo) {
                        idtasterinoArticolo = jo.get("idtastiera").asInt
                        break
                    }
                }
            }
            // The button is shown when the article has its own keyboard. Failing that, it is shown
            // when the configuration's IdTastieraVarianti is positive, which acts as a general
            // fallback keyboard.
            if (idtasterinoArticolo != -1) {
                itemVarTasti.setVisibility(View.VISIBLE)
            } else if (StateManager.posConfiguration != null && StateManager.posConfiguration!!.has("IdTastieraVarianti") && StateManager.posConfiguration!!.get("IdTastieraVarianti").asInt > 0) {
                itemVarTasti.setVisibility(View.VISIBLE)
            } else {
                itemVarTasti.setVisibility(View.GONE)
            }
        }

        if (row.has("Note") && !row.get("Note").isJsonNull && row.get("Note").asString.trim { it <= ' ' }.length > 0) {
            val note = row.get("Note").asString.trim { it <= ' ' }
            noteText.text = context!!.getString(R.string.note) + ": " + note
            noteLayout.visibility = View.VISIBLE
        } else if (row.has("note") && !row.get("note").isJsonNull && row.get("note").asString.trim { it <= ' ' }.length > 0) {
            val note = row.get("note").asString.trim { it <= ' ' }
            noteText.text = context!!.getString(R.string.note) + ": " + note
            noteLayout.visibility = View.VISIBLE
        } else if (row.has("articolo") && !row.get("articolo").isJsonNull && row.get("articolo").isJsonObject && row.get("articolo").asJsonObject.has("note") && !row.get("articolo").asJsonObject.get("note").isJsonNull) {
            val note = row.get("articolo").asJsonObject.get("note").asString.trim { it <= ' ' }
            noteText.text = context!!.getString(R.string.note) + ": " + note
            noteLayout.visibility = View.VISIBLE
        } else {
            noteLayout.visibility = View.GONE
        }

        // The quantity comes from the row's "qta". When that key is missing or null, the freshly
        // inflated layout keeps its default text.
        if (row.has("qta") && !row.get("qta").isJsonNull) {
            itemQty.text = Integer.toString(row.get("qta").asInt)
        }

        if (row.has("idStatoAvanzamento") && !row.get("idStatoAvanzamento").isJsonNull) {
            val idStatoAvanzamento = row.get("idStatoAvanzamento").asInt
            // only rows in state 14 or 15 can still be swiped
            if (idStatoAvanzamento != 14 && idStatoAvanzamento != 15) {
                // A locked row also makes the card tap do nothing, because the click listener
                // checks isDragLocked. The gray background marks the row as no longer editable.
                swipeLayout.setLockDrag(true)
                itemCard.setCardBackgroundColor(context!!.getResources().getColor(R.color.gray_verylight))
            } else {
                swipeLayout.setLockDrag(false)
                itemCard.setCardBackgroundColor(context!!.getResources().getColor(R.color.white))
            }
        } else {
            // A row without a progress state is treated like an editable one: drag is unlocked and
            // the background is white.
            swipeLayout.setLockDrag(false)
            itemCard.setCardBackgroundColor(context!!.getResources().getColor(R.color.white))
        }

        return convertView
    }

    override fun getChildrenCount(listPosition: Int): Int {
        // The same count is used by getChildRowView to decide which child is the last one and gets
        // the bottom padding.
        return mDataList!![listPosition].groupList.size
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

    /**
     * Replaces the groups and redraws the list. Null input becomes an empty list, so the group
     * count is zero and the !! accesses never see null.
     */
    fun setList(data: ArrayList<CartItem>?) {
        if (data != null) {
            mDataList = data
        } else {
            mDataList = ArrayList()
        }
        notifyDataSetChanged()
    }

    /**
     * Stores the new type in listViewType and forces the visible rows to be rebuilt.
     */
    fun setType(type: Int) {
        listViewType = type
        notifyDataSetChanged()
    }
}
