/*
 * Handles the API reply that loads the keyboard variant nodes for an order screen. It copies
 * quantities already stored on the current article into those nodes before giving them to the
 * adapter. Both callbacks do their work on the UI thread through the Anko async context. When a
 * usable "TastieraArticoli"/"Nodi" array arrives, the list is shown and the progress bar is
 * hidden. Otherwise, and on failure, the loader's dialog is dismissed.
 */
package it.solravia.waiter.fragments

import android.view.View

import com.google.gson.JsonArray

import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class VariantiTastieraListener(private val loader: VariantiTastieraLoader , private val variantiTastieraAnkoAsync : AnkoAsyncContext<OrderFragment>) : Api.ApiListener {
    override fun OnSuccess(response: ApiResponse) {
        variantiTastieraAnkoAsync.uiThread {
            // Every level of this chain must be present and not null. If any level is missing,
            // control falls through to dismissing the dialog.
            if(response.Result != null && response.Result!!.has("TastieraArticoli") && !response.Result!!.get("TastieraArticoli").isJsonNull && response.Result!!.get("TastieraArticoli").asJsonObject.has("Nodi") && response.Result!!.get("TastieraArticoli").asJsonObject.get("Nodi").isJsonArray){
                val arrayJson = response.Result!!.get("TastieraArticoli").asJsonObject.get("Nodi").asJsonArray
                val jsonArray = JsonArray()
                for (item in arrayJson) {
                    // Each node must be a JSON object, or asJsonObject throws. The node is changed
                    // in place, so quantities written here reach the list passed to the adapter.
                    val jsonObject = item.asJsonObject

                    var articoli = JsonArray()
                    if(loader.main.articolo != null && !loader.main.articolo!!.isJsonNull) {

                        // The article either wraps its data in a nested "articolo" object or holds it directly
                        var continueProcedure = false
                        if(loader.main.articolo!!.has("articolo") && loader.main.articolo!!.get("articolo").isJsonObject){
                            continueProcedure = true
                            if(loader.main.articolo!!.get("articolo").asJsonObject.has("variantiTastiera") && !loader.main.articolo!!.get("articolo").asJsonObject.get("variantiTastiera").isJsonNull){
                                articoli = loader.main.articolo!!.get("articolo").asJsonObject.get("variantiTastiera").asJsonArray
                            }else{
                                articoli = JsonArray()
                            }
                        }
                        // The flat layout, recognised by "idarticolo", is tried only when no
                        // nested "articolo" object was found.
                        if(!continueProcedure) {
                            if (loader.main.articolo!!.has("idarticolo")) {
                                continueProcedure = true
                                if (loader.main.articolo!!.has("variantiTastiera") && !loader.main.articolo!!.get("variantiTastiera").isJsonNull) {
                                    articoli = loader.main.articolo!!.get("variantiTastiera").asJsonArray
                                } else {
                                    articoli = JsonArray()
                                }
                            }
                        }

                        if(articoli.size() > 0 && continueProcedure){
                            for (articolo in articoli) {

                                val idArticolo = articolo.asJsonObject.get("idarticolo").asInt


                                // The stored quantity goes to the node of the same article.
                                if(jsonObject.has("articolo") && jsonObject.get("articolo").isJsonObject && jsonObject.get("articolo").asJsonObject.get("idarticolo").asInt == idArticolo){
                                    jsonObject.get("articolo").asJsonObject.addProperty("qta",articolo.asJsonObject.get("qta").asInt)
                                }
                            }
                        }

                        // Article nodes with no matching stored variant get qta 0, so each carries
                        // a quantity whenever the current article is set. When
                        // loader.main.articolo is null, nodes pass through with no qta at all.
                        if(jsonObject != null && jsonObject.has("articolo") && jsonObject.get("articolo").isJsonObject){
                            if(!jsonObject.get("articolo").asJsonObject.has("qta")){
                                jsonObject.get("articolo").asJsonObject.addProperty("qta",0)
                            }
                        }
                    }

                    jsonArray.add(jsonObject)
                }

                loader.adapter.setList(jsonArray)

                loader.progress.visibility = View.GONE
                loader.recycler.visibility = View.VISIBLE

                // Returning here skips the dismissal below, so the dialog stays open to show the
                // list.
                return@uiThread
            }
            loader.dialog.dismiss()
        }
    }

    /**
     * On failure the dialog is only closed, and no message is shown.
     */
    override fun OnFailure(response: ApiResponse) {
        variantiTastieraAnkoAsync.uiThread {
            loader.dialog.dismiss()
        }
    }
}
