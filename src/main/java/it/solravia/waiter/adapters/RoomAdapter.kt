/*
 * Shows the rows of a Gson JsonArray as cards in one of four layouts. getItemViewType picks the
 * layout from recyclerViewType and each row's GestionePosti value, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder hands the row object to that holder's bindViews. All
 * holders share the adapter's mDataList and the context captured in onCreateViewHolder. A holder
 * always exists before it is bound, so context is set before bindViews reads it. setList and
 * setType replace state and refresh everything, while toggleSelect edits one row object in place
 * and refreshes only that card.
 */
package it.solravia.waiter.adapters

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import it.solravia.waiter.R

/**
 * mDataList is kept by reference, so the caller's array, the items getter and the rows edited by
 * toggleSelect are all the same objects.
 */
class RoomAdapter(private var mDataList: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * GRID and LIST are the values meant for recyclerViewType. SALA_GRID and SALA_LIST differ
         * from them, so RecyclerView treats sala rows as separate view types with their own
         * holders.
         */
        const val GRID = 0
        const val LIST = 1
        const val SALA_GRID = 10
        const val SALA_LIST = 11
    }

    /**
     * Reassigned on every onCreateViewHolder from the parent view. All four bindViews use it for
     * strings, colors and drawables.
     */
    private lateinit var context: Context
    /**
     * Called with the raw array element and its current adapter position. While it is null, taps
     * do nothing.
     */
    var onItemClick: ((item: JsonElement, position: Int)->Unit)? = null
    private val TAG = RoomAdapter::class.java.simpleName
    /**
     * Returned as the view type for ordinary rows. A value other than the four constants reaches
     * the else branch of onCreateViewHolder and gets the list layout.
     */
    var recyclerViewType: Int = LIST

    /**
     * Each element must be a JSON object, because asJsonObject is called on it. For example, with
     * recyclerViewType GRID, a row with GestionePosti 1 yields SALA_GRID (10), while GestionePosti
     * 0 or a missing key yields GRID (0). With LIST, the same rows yield 11 and 1.
     */
    override fun getItemViewType(position: Int): Int {
        val obj = mDataList[position].asJsonObject
        if (obj != null) {
            if (obj.has("GestionePosti")) {
                if (obj.get("GestionePosti").asInt == 1) {
                    return if (recyclerViewType == LIST) SALA_LIST else SALA_GRID
                }
            }
        }
        return recyclerViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        // The chosen holder's class decides which bindViews fills the row. The else branch covers
        // any view type outside the four constants.
        return when (viewType) {
            GRID -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.fragment_room_row_grid, parent, false)
                GridViewHolder(view)
            }
            LIST -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.fragment_room_row_list, parent, false)
                ListViewHolder(view)
            }
            SALA_GRID -> {
                val view = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.fragment_room_row_sala_grid, parent, false)
                SalaGridViewHolder(view)
            }
            SALA_LIST -> {
                val view = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.fragment_room_row_sala_list, parent, false)
                SalaListViewHolder(view)
            }
            else -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.fragment_room_row_list, parent, false)
                ListViewHolder(view)
            }
        }
    }

    /**
     * The cast holds because every holder built in onCreateViewHolder implements RoomViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mDataList[position].asJsonObject
        (holder as RoomViewHolder).bindViews(item)
    }

    override fun getItemCount(): Int {
        return mDataList.size()
    }

    /**
     * Returns the live array itself, so changes made through it show up in the adapter after the
     * next notify call.
     */
    val items: JsonArray get() {
        return mDataList
    }

    /**
     * A null list becomes an empty array, so getItemCount and binding never see null. Every
     * visible row is rebound afterwards.
     */
    fun setList(list: JsonArray?) {
        this.mDataList = if (list != null) list else JsonArray()
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged makes RecyclerView ask getItemViewType again, so existing rows are
     * rebuilt in the new layout.
     */
    fun setType(type: Int) {
        recyclerViewType = type
        notifyDataSetChanged()
    }

    /**
     * Only rows that already have a "selected" key are flipped. For example, {"selected":false}
     * becomes true, while a row without the key stays unselected and is only redrawn. A pos equal
     * to or beyond the size is ignored.
     */
    fun toggleSelect(pos: Int) {
        if (mDataList.size() > pos) {
            val row = mDataList[pos].asJsonObject
            if (row != null) {
                if (row.has("selected")) {
                    val value = row.get("selected").asBoolean
                    row.remove("selected")
                    row.addProperty("selected", !value)
                }
            }
            notifyItemChanged(pos)
        }
    }

    /**
     * Builds a new array holding the same row objects whose "selected" is true, in list order. It
     * is empty when none are selected.
     */
    val selected: JsonArray get() {
        val selected = JsonArray()
        mDataList.forEach{
            val obj = it.asJsonObject
            if (obj != null) {
                if (obj.has("selected")) {
                    if (obj.get("selected").asBoolean)
                        selected.add(it)
                }
            }
        }
        return selected
    }

    /**
     * Lets onBindViewHolder bind any of the four holders without knowing its concrete class.
     */
    interface RoomViewHolder {
        fun bindViews(row: JsonObject)
    }

    /**
     * The full list card, with a label and a value for state, type and occupancy, plus a table
     * image and a background color.
     */
    inner class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RoomViewHolder {
        val cardView = itemView.findViewById<CardView>(R.id.room_row_list_card)
        val nomeTxt = itemView.findViewById<TextView>(R.id.room_row_list_nome)
        val tableImage = itemView.findViewById<ImageView>(R.id.room_row_list_image)
        val statoLblTxt = itemView.findViewById<TextView>(R.id.room_row_list_stato_lbl)
        val statoTxtTxt = itemView.findViewById<TextView>(R.id.room_row_list_stato_txt)
        val occupLblTxt = itemView.findViewById<TextView>(R.id.room_row_list_occup_lbl)
        val occupTxtTxt = itemView.findViewById<TextView>(R.id.room_row_list_occup_txt)
        val tipoLblTxt = itemView.findViewById<TextView>(R.id.room_row_list_tipo_lbl)
        val tipoTxtTxt = itemView.findViewById<TextView>(R.id.room_row_list_tipo_txt)
        val rightLblTxt = itemView.findViewById<TextView>(R.id.room_row_list_right_lbl)
        val rightTxtTxt = itemView.findViewById<TextView>(R.id.room_row_list_right_txt)

        init {
            itemView.setOnClickListener {
                // Reads the row at the holder's current position, not the one it was bound with;
                // a tap while the list changes has no position and does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(mDataList[adapterPosition], adapterPosition)
            }
        }

        override fun bindViews(row: JsonObject) {
            // Stato
            if(row.has("Stato")) {
                val stato = row.get("Stato").asInt
                statoLblTxt.text = context.getString(R.string.stato) + ":"
                statoTxtTxt.text = context.getString(context.resources.getIdentifier("room_stato_$stato", "string", context.packageName))
            }
            // Nome
            if (row.has("Nome")) {
                val nome = row.get("Nome").asString
                nomeTxt.text = nome.trim()
            }
            // Cap
            if (row.has("Capacita")) {
                try {
                    val cap = row.get("Capacita").asString
                    // Capacita 4 resolves to ic_table_4. When no such drawable exists,
                    // getIdentifier returns 0 and getDrawable throws, and the catch clears the
                    // image, so a recycled card shows no other row's table.
                    tableImage.setImageDrawable(context.getDrawable(context.resources.getIdentifier("ic_table_" + cap, "drawable", context.packageName)))
                } catch (ex: Exception) {
                    tableImage.setImageDrawable(null)
                }
            }
            // Tipo di tavolo
            if (row.has("TipoUbicazione")) {
                tipoLblTxt.text = context.getString(R.string.tipo) + ":"
                val tipo = row.get("TipoUbicazione").asString
                // For example, "TAVOLO ESTERNO" is lowercased and then has its first letter
                // capitalized, giving "Tavolo esterno".
                tipoTxtTxt.text = tipo.toLowerCase().capitalize()
            }
            // Occupazione
            if(row.has("Capacita") && row.has("Qta")) {
                val cap = row.get("Capacita").asInt
                val qta = row.get("Qta").asInt
                occupLblTxt.text = context.getString(R.string.occupazione) + ":"
                occupTxtTxt.text = "$qta / $cap"
            }
            // Selezione
            if (row.has("selected") && row.get("selected").asBoolean) {
                cardView.setCardBackgroundColor(context.resources.getColor(R.color.card_selected))
                return
            }

            // Stato 100, 200 or 300 uses card_busy, and 340, 350 or 360 uses card_pay. Any other
            // value, or no Stato, sets white explicitly, so a recycled card never keeps an earlier
            // row's color.
            if(row.has("Stato")) {
                when(row.get("Stato").asInt) {
                    100,200,300 -> cardView.setCardBackgroundColor(context.resources.getColor(R.color.card_busy))
                    340,350,360 -> cardView.setCardBackgroundColor(context.resources.getColor(R.color.card_pay))
                    else -> cardView.setCardBackgroundColor(Color.WHITE)
                }
            } else {
                cardView.setCardBackgroundColor(Color.WHITE)
            }
        }
    }

    /**
     * A compact form of the list card. It has no labels or type, and it shows occupancy without
     * spaces, for example "2/4".
     */
    inner class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RoomViewHolder {
        val cardView = itemView.findViewById<CardView>(R.id.room_row_grid_card)
        val nomeTxt = itemView.findViewById<TextView>(R.id.room_row_grid_nome)
        val tableImage = itemView.findViewById<ImageView>(R.id.room_row_grid_image)
        val statoTxtTxt = itemView.findViewById<TextView>(R.id.room_row_grid_stato_txt)
        val occupTxtTxt = itemView.findViewById<TextView>(R.id.room_row_grid_occup_txt)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(mDataList[adapterPosition], adapterPosition)
            }
        }

        override fun bindViews(row: JsonObject) {
            // Nome
            if (row.has("Nome")) {
                val nome = row.get("Nome").asString
                nomeTxt.text = nome.trim()
            }
            // Cap
            if (row.has("Capacita")) {
                try {
                    val cap = row.get("Capacita").asString
                    tableImage.setImageDrawable(context.getDrawable(context.resources.getIdentifier("ic_table_" + cap, "drawable", context.packageName)))
                } catch (ex: Exception) {
                    tableImage.setImageDrawable(null)
                }
            }
            // Stato
            if(row.has("Stato")) {
                // Read as a string here but as an int in ListViewHolder. A numeric Stato such as
                // 200 gives the same room_stato_200 name either way.
                val stato = row.get("Stato").asString
                statoTxtTxt.text = context.getString(context.resources.getIdentifier("room_stato_$stato", "string", context.packageName))
            }
            // Occupazione
            if(row.has("Capacita") && row.has("Qta")) {
                val cap = row.get("Capacita").asInt
                val qta = row.get("Qta").asInt
                occupTxtTxt.text = "$qta/$cap"
            }
            // Selezione
            if (row.has("selected") && row.get("selected").asBoolean) {
                cardView.setCardBackgroundColor(context.resources.getColor(R.color.card_selected))
                return
            }

            // Uses the same Stato color table and white fallback as ListViewHolder, after the
            // selection check has had its chance to return.
            if(row.has("Stato")) {
                when(row.get("Stato").asInt) {
                    100,200,300 -> cardView.setCardBackgroundColor(context.resources.getColor(R.color.card_busy))
                    340,350,360 -> cardView.setCardBackgroundColor(context.resources.getColor(R.color.card_pay))
                    else -> cardView.setCardBackgroundColor(Color.WHITE)
                }
            } else {
                cardView.setCardBackgroundColor(Color.WHITE)
            }
        }
    }

    /**
     * Used for rows with GestionePosti 1 in list mode. Its bindViews fills only the trimmed Nome.
     */
    inner class SalaListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), RoomViewHolder {
        val cardView = itemView.findViewById<CardView>(R.id.room_row_sala_list_card)
        val nomeTxt = itemView.findViewById<TextView>(R.id.room_row_sala_list_nome)
        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(mDataList[adapterPosition], adapterPosition)
            }
        }
        override fun bindViews(row: JsonObject) {
            if (row.has("Nome")) {
                val nome = row.get("Nome").asString
                nomeTxt.text = nome.trim()
            }
        }
    }

    /**
     * The grid counterpart of SalaListViewHolder, chosen for GestionePosti 1 rows when
     * recyclerViewType is not LIST. It also binds only Nome.
     */
    inner class SalaGridViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), RoomViewHolder {
        val cardView = itemView.findViewById<CardView>(R.id.room_row_sala_grid_card)
        val nomeTxt = itemView.findViewById<TextView>(R.id.room_row_sala_grid_nome)
        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(mDataList[adapterPosition], adapterPosition)
            }
        }
        override fun bindViews(row: JsonObject) {
            if (row.has("Nome")) {
                val nome = row.get("Nome").asString
                nomeTxt.text = nome.trim()
            }
        }
    }
}
