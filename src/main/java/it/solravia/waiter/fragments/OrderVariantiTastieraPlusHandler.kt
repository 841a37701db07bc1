/*
 * Mirrors one row's qta into addVarianti. qta 0 removes the first entry with the row's idarticolo,
 * and any other qta puts the row's articolo object in that entry's place. qta is only read, never
 * written, and rows lacking an articolo object or its qta are skipped.
 */
package it.solravia.waiter.fragments

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Keeps addVarianti in step with a quantity change on one row, matched by idarticolo.
 */
internal class OrderVariantiTastieraPlusHandler constructor(private val addVarianti: JsonArray) : (JsonElement, Int) -> Unit {
    override fun invoke(json: JsonElement, index:Int) {
        val o1 = json.asJsonObject
        if (o1 != null && o1.has("articolo") && o1.get("articolo").isJsonObject) {
            if (o1.get("articolo").asJsonObject.has("qta")) {
                val qta = o1.get("articolo").asJsonObject.get("qta").asInt
                var selected_variant: JsonObject? = null
                for (variant in this.addVarianti) {
                    if (variant!!.asJsonObject.has("idarticolo")) {
                        val idarticolo = variant.asJsonObject.get("idarticolo").asInt
                        if (idarticolo == o1.get("articolo").asJsonObject.get("idarticolo").asInt) {
                            selected_variant = variant.asJsonObject
                            break
                        }
                    }
                }
                // qta 0 removes a matching entry, and qta 0 with no match does nothing. Any other
                // qta, negative included, adds the row's articolo or replaces the matching entry.
                if (qta == 0 && selected_variant != null) {
                    // cancella
                    this.addVarianti.remove(selected_variant)
                } else if (qta in 0..0) {
                    return
                } else if (selected_variant == null) {
                    // aggiungi se non ce ne sono
                    this.addVarianti.add(o1.get("articolo").asJsonObject)
                } else {
                    // aggiorna se serve
                    this.addVarianti.remove(selected_variant)
                    // The replacement goes to the end of addVarianti, so its order shows when each
                    // variant was last changed.
                    this.addVarianti.add(o1.get("articolo").asJsonObject)
                }
            }
        }
    }
}
