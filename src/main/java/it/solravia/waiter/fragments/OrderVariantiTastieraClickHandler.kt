/*
 * Handles a tap on a row of the variant keyboard. A folder row replaces the shown list with a back
 * entry followed by the folder's nodes, each node given a qta from the variants chosen so far. A
 * back entry puts the earlier list back. addVarianti is read here and is seeded from the main cart
 * item only while it is empty. Every list swap runs release, then detaches the adapter, calls
 * setList and reattaches it, in that order.
 */
package it.solravia.waiter.fragments

import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import it.solravia.waiter.adapters.ProductsAdapter
import it.solravia.waiter.helper.CartItem

/**
 * Click handler for the variant keyboard list. Folders open in place, a back entry restores the
 * earlier list, and addVarianti holds the variants picked so far.
 */
internal class OrderVariantiTastieraClickHandler constructor(private val recyclerView: WildScrollRecyclerView,
                                                             private val adapter: ProductsAdapter,
                                                             private val addVarianti: JsonArray,
                                                             private val main: CartItem) : (JsonElement, Int) -> Unit {
    /**
     * Back entries built below carry nodo, isback and main but neither articolo nor Nodi. So if
     * main is not an array, the tap falls through both checks below and changes nothing.
     */
    override fun invoke(json: JsonElement,
                        index:Int) {
        val o1 = json.asJsonObject
        // A back entry carries the list it came from under "main". Restoring it returns early,
        // skipping the folder handling below.
        if (o1 != null && o1.has("isback") && o1.get("isback").asBoolean && o1.has("main")) {
            if (o1.get("main").isJsonArray) {
                this.recyclerView.release()
                // The adapter is detached and reattached around setList so the view rebinds the
                // whole new list.
                this.recyclerView.adapter = null
                // Nesting example: opening folder F from list R shows [back(main=R), F's nodes].
                // Opening G from there shows [back(main=that list), G's nodes], so two back taps
                // lead to F's list and then to R.
                this.adapter.setList(o1.getAsJsonArray("main"))
                this.recyclerView.adapter = this.adapter
                return
            }
        }

        // Plain products with an articolo are not handled in this callback.
        if (o1 != null && o1.has("articolo") && !o1.get("articolo").isJsonNull) {
            //classico
        } else if (o1 != null && o1.has("Nodi") && !o1.get("Nodi").isJsonNull) {
            //is folder
            val jarray = o1.getAsJsonArray("Nodi")
            // ar is a new array, so the folder's own Nodi array is neither reordered nor extended.
            val ar = JsonArray()
            // first entry leads back to the current list
            val back = JsonObject()
            back.addProperty("nodo", "0000000000")
            back.addProperty("isback", true)
            // Holds the list shown now, so tapping this entry brings it back.
            back.add("main", this.adapter.mDataList)
            // The back entry always sits at position 0, ahead of the folder's nodes.
            ar.add(back)
            for (node in jarray) {
                val o = node.asJsonObject
                if (o != null) {
                    var varianti: JsonArray? = null
                    var selected_variant: JsonObject? = null
                    // Seeded only while addVarianti is empty, from the main cart item's
                    // variantiTastiera. Both the nested articolo shape and the flat idarticolo
                    // shape are read. If the item has none, it stays empty.
                    if (this.addVarianti.size() == 0) {
                        if (this.main.articolo != null &&
                                !this.main.articolo!!.isJsonNull) {
                            if (this.main.articolo!!.has("articolo") && this.main.articolo!!.get("articolo").isJsonObject) {
                                varianti = JsonArray()
                                if (this.main.articolo!!.get("articolo").asJsonObject.has("variantiTastiera") &&
                                        !this.main.articolo!!.get("articolo").asJsonObject.get("variantiTastiera").isJsonNull) {
                                    varianti = this.main.articolo!!.get("articolo").asJsonObject
                                            .get("variantiTastiera").asJsonArray
                                }
                                this.addVarianti.addAll(varianti)
                            } else if (this.main.articolo!!.has("idarticolo")) {
                                varianti = JsonArray()
                                if (this.main.articolo!!.has("variantiTastiera") &&
                                        !this.main.articolo!!.get("variantiTastiera").isJsonNull) {
                                    varianti = this.main.articolo!!.get("variantiTastiera").asJsonArray
                                }
                                this.addVarianti.addAll(varianti)
                            }
                        }
                    }
                    // Finds the first chosen variant whose idarticolo equals the node's product
                    // id.
                    for (variant in this.addVarianti) {
                        // Entries without idarticolo are passed over. A node whose articolo is not
                        // an object carrying idarticolo matches nothing and falls through to the
                        // zero default below.
                        if (variant!!.asJsonObject.has("idarticolo")) {
                            if (o.has("articolo") && !o.get("articolo").isJsonNull &&
                                    o.get("articolo").isJsonObject && o.get("articolo").asJsonObject.has("idarticolo")) {
                                val mid = o.get("articolo").asJsonObject.get("idarticolo").asInt
                                val idarticolo = variant.asJsonObject.get("idarticolo").asInt
                                if (idarticolo == mid) {
                                    selected_variant = variant.asJsonObject
                                    break
                                }
                            }
                        }
                    }
                    // A matched variant's qta is copied onto the node so the list shows the chosen
                    // amount. Otherwise qta defaults to 0, and an existing qta is never
                    // overwritten.
                    if (selected_variant != null && selected_variant.has("qta") &&
                            selected_variant.get("qta").isJsonNull === false) {
                        // selected_variant is set only after the node was found to have an
                        // articolo object with idarticolo, so this lookup cannot miss. Example:
                        // with addVarianti [{idarticolo:7, qta:2}], the node for 7 gets qta 2,
                        // while a node for 8 that has no qta gets 0.
                        o.get("articolo").asJsonObject.addProperty("qta", selected_variant.get("qta").asInt)
                    } else {
                        if (o.has("articolo") && o.get("articolo").isJsonObject) {
                            if (o.get("articolo").asJsonObject.has("qta") == false) {
                                o.get("articolo").asJsonObject.addProperty("qta", 0)
                            }
                        }
                    }
                }
                // Every node joins the new list in Nodi order, whether or not it matched a variant
                // or even has an articolo.
                ar.add(o)
            }
            // Same swap sequence as for a back entry, now showing the back entry followed by the
            // folder's nodes.
            this.recyclerView.release()
            this.recyclerView.adapter = null
            this.adapter.setList(ar)
            this.recyclerView.adapter = this.adapter
        }
    }
}
