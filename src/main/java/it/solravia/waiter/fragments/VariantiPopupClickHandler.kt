/*
 * Handles clicks in a popup variant list shown in a WildScrollRecyclerView. A back item restores
 * the list it carries, article items are ignored, and node items open their "Nodi" children as a
 * new level. When a level opens, the list gets a back entry that holds the current list. If
 * addVarianti is empty it is first filled with the main item's default variants. Each child
 * article then gets a qta taken from the matching variant, or 0.
 */
package it.solravia.waiter.fragments

import com.appspell.wildscroll.view.WildScrollRecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import it.solravia.waiter.adapters.ProductsAdapter
import it.solravia.waiter.helper.CartItem

/**
 * Used as a click callback; the int argument is never read. addVarianti is changed here only while
 * it is empty.
 */
internal class VariantiPopupClickHandler(private val recyclerView: WildScrollRecyclerView, private val adapter: ProductsAdapter, private val addVarianti: JsonArray, private val main: CartItem) : (JsonElement, Int) -> Unit {

    override fun invoke(json: JsonElement, i: Int) {

        val asJsonObject = json.asJsonObject
        // click su back
        if (asJsonObject != null) {
            // A back item counts only when isback is true and main holds an array; that array
            // becomes the shown list again.
            if (asJsonObject.has("isback") && asJsonObject.get("isback").asBoolean && asJsonObject.has("main") && asJsonObject.get("main").isJsonArray) {

                // Detaching the adapter before setList and reattaching it afterwards makes the
                // view bind the replaced list anew.
                recyclerView.release()
                recyclerView.adapter = null
                adapter.setList(asJsonObject.getAsJsonArray("main"))
                recyclerView.adapter = adapter
                return
            }

            // articolo: nessuna azione
            if (asJsonObject.has("articolo") && !asJsonObject.get("articolo").isJsonNull)
                // Leaf articles need no navigation, so this handler stops here.
                return
            // apri nodo
            if (asJsonObject.has("Nodi") && !asJsonObject.get("Nodi").isJsonNull) {
                val jsonArrayNew = asJsonObject.getAsJsonArray("Nodi")
                val newMainJsonArray = JsonArray()
                val jsonObjectBackBTN = JsonObject()
                // The back entry is always put first, so clicking it takes the branch above and
                // returns to the list shown before this click.
                jsonObjectBackBTN.addProperty("nodo", "0000000000")
                jsonObjectBackBTN.addProperty("isback", true)
                jsonObjectBackBTN.add("main", adapter.mDataList)

                newMainJsonArray.add(jsonObjectBackBTN)
                for (s in jsonArrayNew) {

                    val node = s.asJsonObject
                    if (node != null) {
                        var jsonObjectDeafult: JsonObject? = null

                        // se non ci sono varianti selezionate, carica quelle predefinite dell'articolo
                        if (addVarianti.size() == 0 && main.articolo != null && !main.articolo!!.isJsonNull && main.articolo!!.has("articolo") && main.articolo!!.get("articolo").isJsonObject) {

                            // Here main.articolo wraps the article under "articolo", so its
                            // variantiTastiera defaults are read one level down; if they are
                            // missing, an empty array is added.
                            val jsonArrayAddVarianti = JsonArray()
                            jsonArrayAddVarianti.addAll(if (main.articolo!!.get("articolo").asJsonObject.has("variantiTastiera") && !main.articolo!!.get("articolo").asJsonObject.get("variantiTastiera").isJsonNull) main.articolo!!.get("articolo").asJsonObject.get("variantiTastiera").asJsonArray else JsonArray())
                            addVarianti.addAll(jsonArrayAddVarianti)
                        } else if (addVarianti.size() == 0 && main.articolo != null && !main.articolo!!.isJsonNull && main.articolo!!.has("idarticolo")) {
                            // Here main.articolo is the article itself, recognised by idarticolo.
                            // Seeding runs only while addVarianti is empty, so with no defaults it
                            // is tried again for each node.
                            val jsonArrayAddVarianti = JsonArray()
                            jsonArrayAddVarianti.addAll(if (main.articolo!!.has("variantiTastiera") && !main.articolo!!.get("variantiTastiera").isJsonNull) main.articolo!!.get("variantiTastiera").asJsonArray else JsonArray())
                            addVarianti.addAll(jsonArrayAddVarianti)



                        }
                        // Looks for the first variant whose idarticolo equals the node article's
                        // idarticolo. For example, node idarticolo 12 and variant {idarticolo:12,
                        // qta:2} give that node qta 2.
                        val addVariantiJsonIterator = addVarianti.iterator()
                        while (addVariantiJsonIterator.hasNext()) {
                            val jsonElement = addVariantiJsonIterator.next()
                            if (jsonElement.asJsonObject.has("idarticolo") && node.has("articolo") && !node.get("articolo").isJsonNull
                                    && node.get("articolo").isJsonObject && node.get("articolo").asJsonObject.has("idarticolo")
                                    && node.get("articolo").asJsonObject.get("idarticolo").asInt == jsonElement.asJsonObject.get("idarticolo").asInt) {
                                jsonObjectDeafult = jsonElement.asJsonObject
                                break
                            }
                        }



                        // A matched qta overwrites the node's value. Without a match, 0 is set
                        // only when qta is absent, so an earlier quantity is kept.
                        if (jsonObjectDeafult != null && jsonObjectDeafult.has("qta") && !jsonObjectDeafult.get("qta").isJsonNull)
                            node.get("articolo").asJsonObject.addProperty("qta", jsonObjectDeafult.get("qta").asInt)
                        else if (node.has("articolo") && node.get("articolo").isJsonObject && !node.get("articolo").asJsonObject.has("qta"))
                            node.get("articolo").asJsonObject.addProperty("qta", 0)
                    }

                    // Children keep their original order after the back entry.
                    newMainJsonArray.add(node)
                }
                recyclerView.release()
                recyclerView.adapter = null
                adapter.setList(newMainJsonArray)
                recyclerView.adapter = adapter
            }
        }
    }
}
