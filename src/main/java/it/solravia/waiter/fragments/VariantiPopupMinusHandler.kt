/*
 * Updates addVarianti from the qta on one item's articolo object, reading that qta as it stands
 * and never changing it. Items without an articolo object holding qta are left alone.
 */
package it.solravia.waiter.fragments

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Same rule as VariantiPopupSelectionHandler: addVarianti follows the item's qta, keyed by
 * idarticolo.
 */
internal class VariantiPopupMinusHandler (private val addVarianti: JsonArray) : (JsonElement, Int) -> Unit {

    override fun invoke(json: JsonElement, i: Int) {

        val asJsonObject = json.asJsonObject
        if (asJsonObject.has("articolo") && asJsonObject.get("articolo").isJsonObject && asJsonObject.get("articolo").asJsonObject.has("qta")) {
            val jsonObject = asJsonObject.get("articolo").asJsonObject
            val articoloQta = jsonObject.get("qta").asInt
            var selectedVariant: JsonObject? = null
            // The first entry whose idarticolo equals the item's is taken, and entries lacking
            // idarticolo are skipped. The item's own idarticolo is read only when some entry has
            // one.
            for (s in addVarianti) {

                if (s.asJsonObject.has("idarticolo") && s.asJsonObject.get("idarticolo").asInt == jsonObject.get("idarticolo").asInt) {
                    selectedVariant = s.asJsonObject
                    break
                }
            }
            // A qta of 0 drops the match. Any nonzero qta appends the item's own article object
            // after removing an older entry with the same id.
            if (articoloQta == 0 && selectedVariant != null)
                addVarianti.remove(selectedVariant)
            else if (articoloQta > 0 || articoloQta < 0) {
                if (selectedVariant == null)
                    addVarianti.add(jsonObject)
                else {
                    addVarianti.remove(selectedVariant)
                    addVarianti.add(jsonObject)
                }
            }

        }
    }
}
