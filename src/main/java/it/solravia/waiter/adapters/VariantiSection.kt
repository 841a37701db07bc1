/*
 * Shows one titled section of a sectioned RecyclerView list, where each entry is a Gson JsonObject
 * drawn as a swipeable card with a name, an image, notes and a quantity counter. Binding reads
 * each field only when it is present and not JSON null. Taps on the card, plus and minus are
 * passed to the caller's callbacks with the same object. The row then rereads "qta" from that
 * object and reapplies the enabled styling through refreshEna, so a change the callback made shows
 * at once.
 */
package it.solravia.waiter.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import it.solravia.waiter.R
import it.solravia.waiter.helper.StateManager

class VariantiSection(internal val context: Context,
                      internal var title: String,
                      internal var list: ArrayList<JsonObject>) :
        StatelessSection(SectionParameters.builder()
                .itemResourceId(R.layout.dialog_varianti_section_item)
                .headerResourceId(R.layout.dialog_varianti_section_header)
                .build()) {

    var sectionAdapter: SectionedRecyclerViewAdapter? = null

    /**
     * Each callback receives the article object and its index in this section's own list, not its
     * position in the whole adapter.
     */
    var onPlusClick: ((JsonObject, Int) -> Unit)? = null
    var onMinusClick: ((JsonObject, Int) -> Unit)? = null
    var onItemClick: ((JsonObject, Int) -> Unit)? = null

    override fun getContentItemsTotal(): Int {
        return list.size
    }

    override fun getItemViewHolder(
            view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    override fun onBindItemViewHolder(
            holder: RecyclerView.ViewHolder, position: Int) {

        val itemHolder = holder as ItemViewHolder

        // The shared preferences supply the host and the shop id for the image URL.
        val preferences = StateManager.GetSharedPrefs(context)

        val articolo = this.list[position]

        // titolo
        if (articolo.has("nome") && !articolo.get("nome").isJsonNull)
            // The text colour is set back to black each time the name is bound.
            itemHolder.nomeTxt.text = articolo.get("nome").asString.trim()
                    .also { itemHolder.nomeTxt.setTextColor(context.resources.getColor(R.color.black)) }

        // image
        if (articolo.has("idarticolo") && !articolo.get("idarticolo").isJsonNull) {

            val baseHost = preferences.getString("base_host", context.getString(R.string.pref_default_base_host))
            // A missing shop id becomes an empty string, so the URL is still built.
            val idnegozio = preferences.getString("idnegozio", "")!!

            // The query sends the shop id, the article id read as an integer, and a small image
            // size to the article image handler on the configured host.
            val imgUrl = "$baseHost/webapi/Handlers/handlerArticoli.ashx?idnegozio=$idnegozio&idarticolo=${articolo.get("idarticolo").asInt}&lobsize=small"

            itemHolder.prodImage.setImageURI(imgUrl)

        }

        // note
        if (articolo.has("note") && !articolo.get("note").isJsonNull) {
            // Notes that are blank after trimming are hidden in the same way as notes that are
            // missing or null.
            if (articolo.get("note").asString.trim().isNotEmpty()) {
                itemHolder.noteTxt.text = context.getString(R.string.note) + ": " + articolo.get("note").asString.trim()
                itemHolder.noteLayout.visibility = View.VISIBLE
            } else {
                itemHolder.noteLayout.visibility = View.GONE
            }
        } else {
            itemHolder.noteLayout.visibility = View.GONE
        }

        // counter
        if (articolo.has("qta") && !articolo.get("qta").isJsonNull)
            itemHolder.countTxt.text = articolo.get("qta").asInt.toString()

        // ## ENA ##

        refreshEna(articolo, itemHolder)

        // ## LISTENERS ##

        itemHolder.cardView.setOnClickListener {

            // When drag is locked, the card does not open or close, but onItemClick still fires.
            if (!itemHolder.swipeLayout.isDragLocked) {
                if (itemHolder.swipeLayout.isOpened) itemHolder.swipeLayout.close(true)
                else itemHolder.swipeLayout.open(true)
            }

            this.onItemClick?.invoke(articolo, position)
        }

        itemHolder.plusBtn.setOnClickListener {
            this.onPlusClick?.invoke(articolo, position)
            // This reads "qta" again after the callback, because the callback may have changed it
            // in the shared object.
            itemHolder.countTxt.text = articolo.get("qta").asInt.toString()
            refreshEna(articolo, itemHolder)
        }

        itemHolder.minusBtn.setOnClickListener {
            this.onMinusClick?.invoke(articolo, position)
            itemHolder.countTxt.text = articolo.get("qta").asInt.toString()

            // When a minus press brings the quantity to 0, the card is closed before refreshEna
            // runs. For a disabled item, refreshEna then locks the card in its closed state.
            if (articolo.get("qta").asInt == 0)
                itemHolder.swipeLayout.close(true)

            refreshEna(articolo, itemHolder)
        }

    }

    /**
     * This runs on bind and after every plus or minus press, so the lock and the card colour
     * follow the current quantity. If "itemEnabled" is absent or null, both are left as they were.
     */
    private fun refreshEna(articolo: JsonObject, itemHolder: ItemViewHolder) {

        if (articolo.has("itemEnabled") && !articolo.get("itemEnabled").isJsonNull) {

            // disabled items lock the drag only when their quantity is zero

            if (articolo.get("itemEnabled").asBoolean) {
                itemHolder.swipeLayout.isLockDrag = false
                itemHolder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.white))
            } else {

                // For example, a disabled item with qta 2 stays draggable so it can still be
                // reduced. Once it reaches 0, it locks. If "qta" is absent, doLock stays false.
                var doLock = false

                if (articolo.has("qta"))
                    if (articolo.get("qta").asInt == 0)
                        doLock = true

                itemHolder.swipeLayout.isLockDrag = doLock

                itemHolder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.gray_verylight))
            }

        }
    }

    override fun getHeaderViewHolder(
            view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * The header only shows the section title.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder
        headerHolder.hedaderTxt.text = this.title
    }

    /**
     * The child views are looked up once per holder and reused on every bind.
     */
    inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val swipeLayout: SwipeRevealLayout = rootView.findViewById(R.id.dialog_varianti_section_item_swipe_layout)
        val cardView: CardView = rootView.findViewById(R.id.dialog_varianti_section_item_card)
        val nomeTxt: TextView = rootView.findViewById(R.id.dialog_varianti_section_item_nome)
        val prodImage: SimpleDraweeView = rootView.findViewById(R.id.dialog_varianti_section_item_image)
        val countTxt: TextView = rootView.findViewById(R.id.dialog_varianti_section_item_count)
        val noteLayout: ConstraintLayout = rootView.findViewById(R.id.dialog_varianti_section_item_note_layout)
        val noteTxt: TextView = rootView.findViewById(R.id.dialog_varianti_section_item_note_txt)
        val plusBtn: Button = rootView.findViewById(R.id.dialog_varianti_section_item_plus)
        val minusBtn: Button = rootView.findViewById(R.id.dialog_varianti_section_item_minus)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val hedaderTxt: TextView = view.findViewById(R.id.dialog_varianti_section_header_txt)
    }
}
