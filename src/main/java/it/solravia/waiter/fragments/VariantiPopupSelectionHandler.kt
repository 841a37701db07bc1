/*
 * Keeps addVarianti in step with the quantity of a clicked item whose articolo has a qta. It finds
 * an existing entry by idarticolo. A zero quantity removes that entry, and any other value stores
 * the item's articolo object in its place.
 */
package it.solravia.waiter.fragments

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class VariantiPopupSelectionHandler( private val addVarianti: JsonArray) : (JsonElement, Int) -> Unit {

    override fun invoke(json: JsonElement, i: Int) {

        val asJsonObject = json.asJsonObject
        if (asJsonObject.has("articolo") && asJsonObject.get("articolo").isJsonObject && asJsonObject.get("articolo").asJsonObject.has("qta")) {
            val jsonObject = asJsonObject.get("articolo").asJsonObject
            val articoloQta = jsonObject.get("qta").asInt
            var selectedVariant: JsonObject? = null
            for (s in addVarianti) {

                if (s.asJsonObject.has("idarticolo") && s.asJsonObject.get("idarticolo").asInt == jsonObject.get("idarticolo").asInt) {
                    selectedVariant = s.asJsonObject
                    break
                }
            }
            // For example, with qta 3 and an existing entry, the old one is removed and the
            // articolo is appended at the end. With qta 0 and no entry, nothing changes. Negative
            // quantities are stored too.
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
