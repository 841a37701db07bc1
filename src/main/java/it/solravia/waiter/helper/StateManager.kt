/*
 * Holds process-wide waiter state in a companion object: the selected station, keyboard id, POS
 * configuration, auth token, device and session IDs, and the current and previous order lists.
 * Cart methods turn Gson JsonObjects keyed by "idarticolo" into CartItem entries and read their
 * prices, while the total and count methods walk those lists. Smaller helpers read preferences,
 * tint drawables and convert dp to pixels, and a View extension flips visibility.
 */
package it.solravia.waiter.helper

import android.content.Context
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import com.google.gson.JsonObject
import java.util.UUID

class StateManager {

    companion object {
        var postazione: HashMap<String, Any>? = null
        var idTastiera: Int = 0
        var posConfiguration: JsonObject? = null
        /**
         * cartAdd creates curOrder on first use, and every other cart method treats null as an
         * empty cart.
         */
        var curOrder: ArrayList<CartItem>? = null
        var prevOrder: ArrayList<CartItem>? = null

        private val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"
        var uniqueID: String? = "APP_COMANDE_01"
        var sessionId: String? = null

        var token: String? = null;

        fun GetSharedPrefs(context: Context): SharedPreferences{
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        /**
         * Returns the cached ID as is; only when uniqueID has been set to null does it read one
         * from a private preferences file named PREF_UNIQUE_ID, or create and save a random UUID
         * there.
         */
        fun GetUdid(context: Context): String? {
            if (uniqueID == null) {
                val sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE
                )
                uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null)
                if (uniqueID == null) {
                    uniqueID = UUID.randomUUID().toString()
                    val editor = sharedPrefs.edit()
                    editor.putString(PREF_UNIQUE_ID, uniqueID)
                    editor.apply()
                }
            }
            return uniqueID
        }

        /**
         * The session ID is a random UUID kept in memory only, so it lasts until the process ends
         * or sessionId is set back to null.
         */
        fun GetSession(context: Context): String {
            if (sessionId === null){
                sessionId = UUID.randomUUID().toString()
            }

            return sessionId!!
        }

        // Replaces the drawable's RGB with the given colour, keeping its alpha
        fun setDrawableColor(context: Context,mDrawable: Drawable,
                             iColor: Int): Drawable {
            try {

                val sr = 0f
                val cr = (iColor.and(0xff0000)) / 65535

                val sg = 0f
                val cg = (iColor.and(0x00ff00)) / 255

                val sb = 0f
                val cb = iColor.and(0x0000ff)

                var mColorFilter: ColorFilter?
                mColorFilter = ColorMatrixColorFilter(
                    floatArrayOf(
                        sr, 0f, 0f, 0f, cr.toFloat(),
                        0f, sg, 0f, 0f, cg.toFloat(),
                        0f, 0f, sb, 0f, cb.toFloat(),
                        0f, 0f, 0f, 1f, 0f
                    )
                );

                mDrawable.colorFilter = mColorFilter
                return mDrawable

            } catch (e: Exception) {
                return mDrawable
            }

        }

        /**
         * The result is truncated, not rounded: 10 dp at density 2.625 gives 26.25, then 26.
         */
        fun getPixelFromDp(context: Context, dp: Float): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, metrics
            ).toInt()
        }

        /**
         * Each call appends a new entry with count 1, so the quantity of an article is the number
         * of its entries, as counted by cartCountArticolo.
         */
        fun cartAdd(itm: JsonObject){
            if (curOrder === null){
                curOrder = ArrayList<CartItem>()
            }
            if (!itm.has("idarticolo") || itm["idarticolo"] == null) return;
            var itmOrdItm = CartItem()
            itmOrdItm.count = 1
            itmOrdItm.articolo = itm
            itmOrdItm.idarticolo = itm["idarticolo"].asInt
            // Prices come from the nested "articolo" object, and the discounted price wins:
            // importo_scontato 4.5 with importo 5 gives totale 4.5. If neither is present, totale
            // keeps CartItem's default.
            if (itm.has("articolo") && !itm["articolo"].isJsonNull) {
                val item = itm["articolo"].asJsonObject
                if (item.has("importo_scontato") && !item["importo_scontato"].isJsonNull) {
                    itmOrdItm.totale = item["importo_scontato"].asDouble
                } else if (item.has("importo") && !item["importo"].isJsonNull)  {
                    itmOrdItm.totale = item["importo"].asDouble
                }
            }
            curOrder!!.add(itmOrdItm)
        }

        fun cartDel(itm: JsonObject){
            if (curOrder === null || curOrder!!.size === 0) return;
            if (!itm.has("idarticolo") || itm["idarticolo"] == null) return;
            // Breaking right after remove drops only the first matching entry and stops iterating
            // a list that has just changed.
            for (c in curOrder!!) {
                if (c.idarticolo == itm["idarticolo"].asInt){
                    curOrder!!.remove(c)
                    break;
                }
            }
        }

        /**
         * Removes the first entry equal to itm, if there is one.
         */
        fun cartDel(itm: CartItem){
            if (curOrder === null || curOrder!!.size === 0) return;
            curOrder!!.remove(itm)
        }

        /**
         * Builds an entry without adding it to curOrder or setting count, and reads prices from
         * the top level of itm, not from a nested "articolo".
         */
        fun cartArtitolo(itm: JsonObject) : CartItem? {
            if (!itm.has("idarticolo") || itm["idarticolo"] == null) return null;
            var itmOrdItm = CartItem()
            itmOrdItm.articolo = itm
            itmOrdItm.idarticolo = itm["idarticolo"].asInt
            if (itm.has("importo_scontato") && !itm["importo_scontato"].isJsonNull) {
                itmOrdItm.totale = itm["importo_scontato"].asDouble
            } else if (itm.has("importo") && !itm["importo"].isJsonNull)  {
                itmOrdItm.totale = itm["importo"].asDouble
            }
            return itmOrdItm
        }

        /**
         * Sums totale and formats it with two decimals in the default locale. Entries of 4.5 and
         * 3.25 give "7.75 €", or "7,75 €" under an Italian locale.
         */
        fun cartTotal() : String{
            var total : Double = 0.0
            if (curOrder === null) return "%.2f €".format(total);
            for (c in curOrder!!) {
                total += c.totale
            }
            return "%.2f €".format(total);
        }

        /**
         * Same sum and format as cartTotal, but over prevOrder.
         */
        fun cartPrevTotal() : String{
            var total : Double = 0.0
            if (prevOrder === null) return "%.2f €".format(total);
            for (c in prevOrder!!) {
                total += c.totale
            }
            return "%.2f €".format(total);
        }

        /**
         * Counts the entries whose idarticolo matches, which is the quantity ordered because
         * cartAdd adds one entry per unit.
         */
        fun cartCountArticolo(idart : Int) : Int{
            var count :Int = 0
            if (curOrder === null) return count
            for (c in curOrder!!) {
                if (idart == c.idarticolo){
                    count++;
                }
            }
            return count;
        }

    }

}

/**
 * Only VISIBLE becomes INVISIBLE, which keeps the view's layout space. GONE and INVISIBLE both
 * become VISIBLE.
 */
fun View.toggleVisibility() {
    this.visibility = when{
        this.visibility == View.VISIBLE -> View.INVISIBLE
        else -> View.VISIBLE
    }
}
