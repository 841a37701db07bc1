/*
 * Turns the API reply for the keyboard-variants popup into the popup's list. Each node of
 * TastieraArticoli.Nodi is kept in reply order, given a qta from the item being edited when a
 * variant matches, and then handed to outer.adapter in one call. outer supplies the item being
 * edited (main), the adapter, the spinner and list views, and the dialog, and both callbacks touch
 * these only inside uiThread. A reply without that array, or a failed call, closes the dialog
 * instead.
 */
package it.solravia.waiter.fragments

import android.view.View

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Fills the keyboard-variants popup from the API reply. Both callbacks run their UI work through
 * Anko's uiThread, which skips the block if the fragment is no longer referenced.
 */
internal class VariantiTastieraApiListener(val outer: VariantiTastieraPopupLambda, val asyncContext: AnkoAsyncContext<ProductsFragment>) : Api.ApiListener {
    /**
     * The whole parse runs inside uiThread, so nodes are changed and the adapter is fed on the UI
     * thread.
     */
    override fun OnSuccess(success: ApiResponse) {
        asyncContext.uiThread {
            // itemList starts empty and reaches the adapter only on the success path.
            val itemList = JsonArray()

            // A reply without a "TastieraArticoli.Nodi" array closes the popup instead of showing
            // an empty list.
            if (success.Result != null && success.Result!!.has("TastieraArticoli") && success.Result!!["TastieraArticoli"].isJsonNull.not() && success.Result!!["TastieraArticoli"].asJsonObject.has("Nodi") && success.Result!!["TastieraArticoli"].asJsonObject["Nodi"].isJsonArray) {

                // Expected shape: Result {"TastieraArticoli": {"Nodi": [...]}}. Each element
                // becomes a row, and a qta written onto a node's nested articolo stays on that
                // same node object.
                val itemsApi = success.Result!!["TastieraArticoli"].asJsonObject["Nodi"].asJsonArray

                // Each node must be a JSON object. When an item is being edited, its matching
                // variant quantity is copied into the node's "articolo".
                itemsApi.forEach { itemJson ->
                    val articolo: JsonObject? = itemJson.asJsonObject

                    //iniettare il campo contentuo la quantita se questo articolo passato e' stato già aggiunto al carrello
                    if (outer.main.articolo != null && (outer.main.articolo!!).isJsonNull.not()) {
                        //caso 1 : sto modificando un articolo della mensa
                        if (outer.main.articolo!!.has("articolo") && outer.main.articolo!!["articolo"].isJsonObject) {
                            //controllare se articolo.variantiTastiera contiene articolo.id (del JsonObject)

                            //per prima cosa prendere l'array delle varianti
                            val keyboardVariantsArray = if (outer.main.articolo!!["articolo"].asJsonObject.has("variantiTastiera") && outer.main.articolo!!["articolo"].asJsonObject["variantiTastiera"].isJsonNull.not()) {
                                // A missing or JSON-null "variantiTastiera" becomes an empty
                                // array, so no quantity is copied.
                                outer.main.articolo!!["articolo"].asJsonObject["variantiTastiera"].asJsonArray
                            } else JsonArray()

                            //verificare che sia null o <= 0
                            if (keyboardVariantsArray.size() > 0) {

                                //adesso dobbiamo fare i controlli per sapere a quale articolo fare la modifica della qta, in base a quali articoli contiene l'array keyboardVariants
                                keyboardVariantsArray.forEach {
                                    // The quantity is copied only when this variant's "idarticolo"
                                    // equals the edited item's "idarticolo". If several variants
                                    // match, the last one wins.
                                    val idarticolo = it.asJsonObject["idarticolo"].asInt
                                    // Example: when the edited item has idarticolo 12 and
                                    // variantiTastiera [{idarticolo:12, qta:3}], the node's
                                    // articolo gets qta 3. With [{idarticolo:9, qta:3}] nothing is
                                    // written, and the zero default below applies.
                                    if (outer.main.articolo!!["articolo"].asJsonObject.has("idarticolo") && outer.main.articolo!!["articolo"].asJsonObject["idarticolo"].isJsonNull.not() && outer.main.articolo!!["articolo"].asJsonObject["idarticolo"].asInt == idarticolo) {
                                        //fare il set dell qta
                                        articolo!!["articolo"].asJsonObject.addProperty("qta", it.asJsonObject["qta"].asInt)
                                    }
                                }
                            }
                        }
                        //caso 2 : sto modificando una variante tastiera
                        else if (outer.main.articolo!!.has("idarticolo")) {
                            //controllare se articolo.variantiTastiera contiene articolo.id

                            //per prima cosa prendere l'array delle varianti
                            val keyboardVariantsArray = if (outer.main.articolo!!.has("variantiTastiera") && outer.main.articolo!!["variantiTastiera"].isJsonNull.not()) {
                                // Case 2 reads variantiTastiera and idarticolo at the top level of
                                // the edited item rather than under "articolo". A missing or
                                // JSON-null array again means nothing is copied.
                                outer.main.articolo!!["variantiTastiera"].asJsonArray
                            } else JsonArray()

                            //verificare che sia null o <= 0
                            if (keyboardVariantsArray.size() > 0) {

                                //adesso dobbiamo fare i controlli per sapere a quale articolo fare la modifica della qta, in base a quali articoli contiene l'array keyboardVariants
                                keyboardVariantsArray.forEach {
                                    // Each variant must carry a numeric idarticolo, because it is
                                    // read before the edited item's id is checked.
                                    val idarticolo = it.asJsonObject["idarticolo"].asInt

                                    if (outer.main.articolo!!.has("idarticolo") && outer.main.articolo!!["idarticolo"].isJsonNull.not() && outer.main.articolo!!["idarticolo"].asInt == idarticolo) {
                                        //fare il set dell qta
                                        articolo!!["articolo"].asJsonObject.addProperty("qta", it.asJsonObject["qta"].asInt)
                                    }
                                }
                            }
                        }

                        //se la quantita non e' ancora impostata, la setto a 0
                        if (articolo != null && articolo.has("articolo") && articolo["articolo"].isJsonObject && articolo["articolo"].asJsonObject.has("qta").not()) articolo["articolo"].asJsonObject.addProperty("qta", 0)
                    }

                    // Every node is added, even one without an "articolo" object. Its "qta" is
                    // left unset when no item is being edited.
                    itemList.add(articolo)
                }


                // The whole list is set at once, after every node has its quantity, and only then
                // is the spinner swapped for the list.
                outer.adapter.setList(itemList)

                // The spinner is hidden and the list shown only for a usable reply; on the else
                // path the dialog is dismissed and neither view is changed.
                outer.progress.visibility = View.GONE
                outer.recycler.visibility = View.VISIBLE

            } else outer.dialog.dismiss()
        }
    }

    /**
     * A failed request just closes the popup and shows no message.
     */
    override fun OnFailure(error: ApiResponse) {
        // The error response is not read, so every failure is handled the same way.
        asyncContext.uiThread {
            outer.dialog.dismiss()
        }
    }


}
