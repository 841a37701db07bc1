/*
 * Turns the result of an OkHttp POST into an ApiResponse for an Api.ApiListener. On a network
 * failure, calls named in Api.toQueue are appended to the "apiQueue" cache array and reported as a
 * queued success. Calls named in Api.toCache are answered from the entry under cacheIdx while the
 * activity is offline, and all other calls fail with a null result. On a response, the body must
 * be a JSON object, and an "esito" of "true" counts as success; for toCache calls made while
 * online, that object is also stored under cacheIdx.
 */
package it.solravia.waiter.helper

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import it.solravia.waiter.MainActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jetbrains.anko.runOnUiThread

/**
 * A null activity turns off both queueing and the cache fallback, so failures then go straight to
 * OnFailure; params is serialized as-is into each queued entry.
 */
@Suppress("DEPRECATION")
internal class ApiRequestPostCallback(private val activity: MainActivity?, private val todo: String, private val context: Context, private val params: HashMap<*, *>, private val listener: Api.ApiListener?, private val cacheIdx: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        //valore di errore: e.toString()
        if(Constants.DEBUG){
            Log.e(Api.TAG, "Connection ERROR failure!!: ${e.toString()}")
        }
        //chiamate che possono essere messe in coda
        if(Api.toQueue.contains(todo) && activity != null){
            // The queue entry and the queued reply are built inside runOnUiThread, so onFailure
            // may return before the listener hears anything.
            activity.runOnUiThread {
                try {
                    //attiva cache for 'apiQueue'
                    activity.cacheManager.get("apiQueue", false, {
                            data, type ->
                        val asArray = (data as JsonArray)
                        if(Constants.DEBUG){
                            Log.i(Api.TAG, "CACHE apiQueue\n${asArray}")
                        }
                        //aggiunge oggetto alla coda
                        val queued = JsonObject()
                        queued.addProperty("todo", todo)
                        // Params go through Gson to text and back into a JsonElement so the map
                        // nests as a JSON object; for example, a map with key "id" to 5 becomes
                        // "params":{"id":5}.
                        queued.add("params", JsonParser().parse(Gson().toJson(params)))
                        asArray.add(queued)
                        //scrive in cache
                        activity.cacheManager.set("apiQueue", asArray)
                        //tenta loop
                        activity.fixQueue()
                    }, {
                        // The second callback starts a new queue holding only this entry.
                        val asArray = JsonArray()
                        //aggiunge oggetto alla coda
                        val queued = JsonObject()
                        queued.addProperty("todo", todo)
                        queued.add("params", JsonParser().parse(Gson().toJson(params)))
                        asArray.add(queued)
                        //scrive in cache
                        activity.cacheManager.set("apiQueue", asArray)
                        //tenta loop
                        activity.fixQueue()
                    })
                    //risposta positiva: chiamata messa in coda
                    val output = JsonObject()
                    // The reply has esito and apiQueue both true and an empty message, so a caller
                    // can tell a queued call from a real server success.
                    output.addProperty("esito", true)
                    output.addProperty("apiQueue", true)
                    listener?.OnSuccess(ApiResponse(output, ""))
                }
                catch(e: Exception){}
            }
        }
        else {
            //chiamate che usano cache se presente
            if (Api.toCache.contains(todo) && activity != null && !activity.connected) {
                // The cache fallback applies only while activity.connected is false; a cacheable
                // call that fails while online goes straight to OnFailure.
                activity.runOnUiThread {
                    try {
                        //attiva cache
                        activity.cacheManager.get(cacheIdx, false, {
                                data, type ->
                            //ritorna con parametro cache
                            val output = data as JsonObject
                            // The cached object is returned as if it were fresh, with its
                            // errorMessage as the message when that field is present and not JSON
                            // null.
                            listener?.OnSuccess(ApiResponse(output, output["errorMessage"]?.takeUnless { it.isJsonNull }?.asString))
                            if (Constants.DEBUG) {
                                Log.i(Api.TAG, "CACHE GET\n${output}")
                            }
                        }, {
                            listener?.OnFailure(ApiResponse(null, null))
                        })
                    } catch (e: Exception){}
                }
            }
            else{
                //ritorna con parametro null
                listener?.OnFailure(ApiResponse(null, null))
            }
        }


    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val parser = JsonParser()
            // Checks run in order: an esito that reads as "true" (a JSON string or boolean true)
            // is success; otherwise errorMessage, then Message, supplies the failure text;
            // otherwise the failure has no text. For example, {"esito":false,"Message":"x"} fails
            // with "x". A body that is not a JSON object throws and ends in OnFailure with a null
            // result.
            val asJsonObject = parser.parse(response.body()!!.string()).asJsonObject
            //ritorna con parametro result Json
            //se contiene Esito e ritorna OK
            if (asJsonObject.has("esito") && !asJsonObject.get("esito").isJsonNull && asJsonObject.get("esito").asString == "true") {
                //se è una chiamata da cachare
                context.runOnUiThread {
                    try {
                        // Only successful replies made while online are stored here, and save()
                        // runs after set.
                        if (Api.toCache.contains(todo) && activity != null && activity.connected) {
                            //attiva cache
                            activity.cacheManager.set(cacheIdx, asJsonObject)
                            activity.cacheManager.save()
                        }
                    } catch (e: Exception){
                        if(Constants.DEBUG) {
                            Log.e(Api.TAG, e.toString())
                        }
                    }
                }
                // Success passes "errorMessage" on as the message, null when it is absent or null.
                listener?.OnSuccess(ApiResponse(asJsonObject, asJsonObject["errorMessage"]?.takeUnless { it.isJsonNull }?.asString))
            } else if (asJsonObject.has("errorMessage") && !asJsonObject.get("errorMessage").isJsonNull) {
                //ritorna con messaggio di errore
                listener?.OnFailure(ApiResponse(asJsonObject, asJsonObject["errorMessage"].asString))
            }
            else if (asJsonObject.has("Message") && !asJsonObject.get("Message").isJsonNull) {
                //ritorna con messaggio di errore
                listener?.OnFailure(ApiResponse(asJsonObject, asJsonObject["Message"].asString))
            }
            else {
                //ritorna senza messaggio
                listener?.OnFailure(ApiResponse(asJsonObject, null))
            }

        }
        catch(e: Exception){
            //ritorna con parametro null
            listener?.OnFailure(ApiResponse(null, null))
        }
    }
}
