/*
 * Builds JSON POST requests with OkHttp and sends them to the server set in shared preferences.
 * There is one helper per endpoint, grouped under user, rooms and orders. Each helper fills a
 * HashMap with its own fields and passes it to ApiRequestPost together with a relative path.
 * ApiRequestPost copies that map and adds the idnegozio, web_box, web_operator, trackid and
 * sessionId values, plus postazione and accessToken when StateManager holds them. It then
 * serializes the map and enqueues the call on the one shared client. The outcome goes to
 * ApiRequestPostCallback along with the listener and a cache key made from the path and the
 * parameters, leaving out session and token.
 */
package it.solravia.waiter.helper

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import it.solravia.waiter.MainActivity
import it.solravia.waiter.R
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Namespace only: the companion holds the request machinery, and each nested class exposes its
 * endpoint helpers through its own companion, so callers write Api.rooms.getRooms(context,
 * listener).
 */
class Api {
    companion object {
        /**
         * Log tag for the URL logging in ApiRequestPost and the table logging in unlockTables.
         */
        val TAG = this::class.simpleName

        // Define here methods that have to be cached
        val toCache = arrayOf("webapi/api/users/getLoginMode",
                "webapi/api/rooms/getRooms",
                "webapi/api/rooms/getRoomMapWithOccupancy",
                "webapi/api/orders/getPosConfiguration",
                "webapi/api/orders/getPosProducts",
                "webapi/api/orders/getVariantiPosProducts",
                "webapi/api/orders/getOrderInfo")

        // Define here methods that shall be queued
        val toQueue = arrayOf("webapi/api/orders/addToOrder",
                "webapi/api/orders/modifyOrder")

        /**
         * One OkHttpClient is shared by every request, so its connection pool and dispatcher are
         * reused. Connect, write and read each give up after 30 seconds, and a timeout after
         * enqueueing is reported to the enqueued callback, not thrown to the caller.
         */
        val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

        fun ApiRequestPost(context: Context, todo : String, parameters: HashMap<String, Any>, listener: ApiListener?){
            val prefs = StateManager.GetSharedPrefs(context)
            // Uses the default from the string resources when the preference has never been set.
            val base_host = prefs.getString("base_host", context.getString(R.string.pref_default_base_host))
            val url = base_host + "/" + todo
            val JSON = MediaType.parse("application/json")
            // Works on a copy so the caller's map is never changed. The common fields put below
            // overwrite any caller entry with the same key.
            var params = HashMap<String,Any>(parameters)
            // Each preference is read with a default, so an absent key still yields a value and
            // the key is always present in the body.
            params.put("idnegozio",prefs.getString("idnegozio","")!!)
            params.put("web_box",prefs.getString("web_box","")!!)
            params.put("web_operator",prefs.getString("web_operator","")!!)
            params.put("trackid",prefs.getString("trackid","")!!)
            // The session id is sent in the body, but it is removed again from the cache key
            // below.
            params.put("sessionId",StateManager.GetSession(context))
            // postazione and accessToken are added only when StateManager holds them. When
            // postazione is present, it replaces the postazione map that getLoginMode and
            // getConfiguration put under the same key.
            if(StateManager.postazione != null){
                params.put("postazione",StateManager.postazione!!)
            }
            if(StateManager.token != null){
                params.put("accessToken",StateManager.token!!)
            }
            // org.json turns the nested HashMap and ArrayList values built by the helpers into
            // JSON objects and arrays inside the body.
            var json = JSONObject(params)

            val body = RequestBody.create(JSON, json.toString())
            // Only the URL is logged, and only in debug builds; the body with its token is not.
            if(Constants.DEBUG) Log.i(TAG,url)

            // Gson serializes the same params a second time, so the two session-bound keys can be
            // dropped from this copy without changing the request body. The cache key then stays
            // the same when only the session or the token changes.
            val tmp = JsonParser().parse(Gson().toJson(params)) // Params as JSonElement without sessionId and accessToken
            tmp.asJsonObject.remove("sessionId")
            tmp.asJsonObject.remove("accessToken")
            val cache_key = todo +"["+tmp.toString().replace('"',' ')+"]"

            // The callback gets an activity only when the request was started from MainActivity;
            // any other context passes null.
            var activity : MainActivity? = null
            if(context is MainActivity){
                activity = context
            }

            // The content-type header is set explicitly with a charset, next to the media type
            // already given to the request body.
            val request = Request.Builder()
                .url(url)
                .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")

            // If enqueueing itself throws, the listener still gets OnFailure with an ApiResponse
            // holding two nulls, so a caller waiting on the listener is not left hanging. Failures
            // that happen after enqueueing reach ApiRequestPostCallback instead.
            try {
                client.newCall(request.build()).enqueue(ApiRequestPostCallback(activity, todo, context, params, listener, cache_key))
            } catch (e : Exception) {
                // Ensure to call the error handler in any case
                listener?.OnFailure(ApiResponse(null, null))
            }
        }
    }

    /**
     * Receives the outcome of one request. Listeners are nullable throughout, and the only call
     * made in this class is OnFailure with ApiResponse(null, null) when enqueueing throws.
     */
    interface ApiListener {
        fun OnSuccess(r : ApiResponse)
        fun OnFailure(r : ApiResponse)
    }

    /**
     * Login-related helpers. Each one builds only its own fields, and the common fields come from
     * ApiRequestPost.
     */
    class user {
        companion object {
            /**
             * Identifies this device to the server by putting its udid under postazione.stringID.
             */
            fun getLoginMode(context: Context, listener: ApiListener?){
                val postazione = HashMap<String, Any>()
                // GetUdid must return a non-null value; otherwise the !! throws a
                // NullPointerException before any request is made.
                val udid = StateManager.GetUdid(context)!!
                postazione.put("stringID",udid)
                val params = HashMap<String, Any>()
                params.put("postazione", postazione)
                ApiRequestPost(context, "webapi/api/users/getLoginMode", params, listener)
            }
            /**
             * Only the credentials that are not null are sent inside operatore. For example, a
             * call with login and pass null and pin "1234" sends operatore {pin: "1234"}, and a
             * call with all three null sends an empty operatore object.
             */
            fun checkUserLogin(context: Context, login : String?, pass : String?, pin : String?, listener: ApiListener?){
                val operatore = HashMap<String, Any>()
                if (login != null) { operatore.put("login", login) }
                if (pass != null) { operatore.put("password", pass) }
                if (pin != null) { operatore.put("pin", pin) }

                val params = HashMap<String, Any>()
                params.put("operatore", operatore)
                ApiRequestPost(context, "webapi/api/users/checkUserLogin", params, listener)
            }
        }
    }

    /**
     * Room and table helpers.
     */
    class rooms {
        companion object {
            /**
             * No endpoint fields are needed, so the body holds only the common fields from
             * ApiRequestPost.
             */
            fun getRooms(context: Context, listener: ApiListener?) {
                val params = HashMap<String, Any>()
                ApiRequestPost(context, "webapi/api/rooms/getRooms", params, listener)
            }
            /**
             * idUbicazione is sent as a string here, while lockTables and unlockTables send
             * idubicazione as an int.
             */
            fun getRoomMap(context: Context, idUbicazione: String, listener: ApiListener?) {
                val params = HashMap<String, Any>()
                params.put("idUbicazione", idUbicazione)
                ApiRequestPost(context, "webapi/api/rooms/getRoomMapWithOccupancy", params, listener)
            }
            /**
             * Reduces each table object to idubicazione and posti as ints and note as a string. A
             * field is kept only when it is present and not JSON null. For example,
             * [{"idubicazione":5,"posti":4,"note":null}] is sent as tables [{idubicazione:5,
             * posti:4}].
             */
            fun lockTables(context: Context, tables : JsonArray, listener: ApiListener?) {
                val params = HashMap<String, Any>()
                val param_array = ArrayList<Any>()
                for(v in tables){
                    val param_map = HashMap<String, Any>()
                    // Gson's asJsonObject throws IllegalStateException for any element that is not
                    // a JSON object, and so does asInt on a value that is not a number. Either
                    // exception propagates out of this method, and no request is sent.
                    val table   = v.asJsonObject
                    if(table != null) {
                        if(table.has("idubicazione") && !table.get("idubicazione").isJsonNull) param_map.put("idubicazione", table.get("idubicazione").asInt)
                        if(table.has("posti") && !table.get("posti").isJsonNull) param_map.put("posti", table.get("posti").asInt)
                        if(table.has("note") && !table.get("note").isJsonNull) param_map.put("note", table.get("note").asString)
                    }
                    // A map is added for every input element even when no field was copied, so
                    // tables keeps the same length and order as the input array.
                    param_array.add(param_map)
                }
                params.put("tables", param_array)
                ApiRequestPost(context, "webapi/api/rooms/lockTables", params, listener)
            }
            /**
             * Sends the idubicazione of each table as an int. The tables list keeps one entry per
             * input element, in input order.
             */
            fun unlockTables(context: Context, tables : JsonArray, listener: ApiListener?) {
                val params = HashMap<String, Any>()
                val param_array = ArrayList<Any>()
                for(v in tables){
                    val param_map = HashMap<String, Any>()
                    val table   = v.asJsonObject
                    if(table != null) {
                        // This log runs for every table regardless of Constants.DEBUG.
                        Log.i(TAG, "TABLE: "+table)
                        if(table.has("idubicazione") && !table.get("idubicazione").isJsonNull) param_map.put("idubicazione", table.get("idubicazione").asInt)
                        if(table.has("idPrenotazione") && !table.get("idPrenotazione").isJsonNull) params.put("idPrenotazione", table.get("idPrenotazione").asString)
                    }
                    param_array.add(param_map)
                }
                params.put("tables", param_array)
                ApiRequestPost(context, "webapi/api/rooms/unlockTables", params, listener)
            }
        }
    }

    /**
     * Order, configuration and product helpers.
     */
    class orders {
        companion object {
            /**
             * Builds the same postazione.stringID map from the device udid as getLoginMode, with
             * the same non-null requirement on GetUdid.
             */
            fun getConfiguration(context: Context, listener: ApiListener?){
                val postazione = HashMap<String, Any>()
                val udid = StateManager.GetUdid(context)!!
                postazione.put("stringID",udid)
                val params = HashMap<String, Any>()

                params.put("postazione", postazione)
                ApiRequestPost(context, "webapi/api/orders/getPosConfiguration", params, listener)
            }

            /**
             * No endpoint fields are needed; the product list is selected by the common fields
             * alone.
             */
            fun getProducts(context: Context, listener: ApiListener?){
                val params = HashMap<String, Any>()

                ApiRequestPost(context, "webapi/api/orders/getPosProducts", params, listener)
            }

            /**
             * The keyboard id is sent under the key IdTastieraVarianti, with that exact
             * capitalization.
             */
            fun getVariantiProducts(context: Context, tastiera : Int, listener: ApiListener?){
                val params = HashMap<String, Any>()
                params.put("IdTastieraVarianti", tastiera)

                ApiRequestPost(context, "webapi/api/orders/getVariantiPosProducts", params, listener)
            }

            /**
             * Sends only the order id, which is passed as a string.
             */
            fun getInfo(context: Context, idPrenotazione : String, listener: ApiListener?){
                val params = HashMap<String, Any>()
                params.put("idPrenotazione", idPrenotazione)

                ApiRequestPost(context, "webapi/api/orders/getOrderInfo", params, listener)
            }

            /**
             * Turns each cart item into one entry of listaOrdini. It reads the nested
             * articolo.articolo object when there is one, copies its fields, and then adds
             * idarticolo, qta and idStatoAvanzamento from the item itself. For example, an item
             * with count 2 and articolo
             * {"articolo":{"idprezzo":3,"variantiOrdine":[{"idarticolo":9,"qta":1}]}} gives
             * {idprezzo:3, varianti:[{idarticolo:9, qta:1, idStatoAvanzamento:15}],
             * idarticolo:<item id>, qta:2, idStatoAvanzamento:15}.
             */
            fun addToOrder(context: Context, idPrenotazione : String, cart : MutableList<CartItem>, listener: ApiListener?){
                val params = HashMap<String, Any>()
                params.put("idPrenotazione", idPrenotazione)
                val param_array = ArrayList<Any>()
                for(v in cart){
                    val param_map = HashMap<String, Any>()
                    if(Constants.DEBUG) Log.i(TAG, "ADDTOORDER: "+v.articolo)
                    // Fields are copied only when articolo is set, is not JSON null and holds a
                    // non-null articolo member. Otherwise the entry carries just the three
                    // item-level keys added at the end of the loop.
                    if(v.articolo != null && !v.articolo!!.isJsonNull && v.articolo!!.asJsonObject.has("articolo") && !v.articolo!!.asJsonObject.get("articolo").isJsonNull){
                        val jsonV = v.articolo!!.asJsonObject.get("articolo").asJsonObject
                        if (jsonV.has("idprezzo") && !jsonV.get("idprezzo").isJsonNull){param_map.put("idprezzo", jsonV.get("idprezzo").asInt)}
                        if (jsonV.has("idudm") && !jsonV.get("idudm").isJsonNull){param_map.put("idudm", jsonV.get("idudm").asInt)}
                        if (jsonV.has("scala_udm") && !jsonV.get("scala_udm").isJsonNull){param_map.put("scala_udm", jsonV.get("scala_udm").asInt)}
                        if (jsonV.has("articolo") && !jsonV.get("articolo").isJsonNull){param_map.put("articolo", jsonV.get("articolo").asString)}
                        if (jsonV.has("note") && !jsonV.get("note").isJsonNull){param_map.put("note", jsonV.get("note").asString)}
                        // Variants from variantiOrdine and variantiTastiera are joined into one
                        // varianti list, with the order variants first. The key is left out
                        // entirely when neither array is present.
                        if((jsonV.has("variantiOrdine") && !jsonV.get("variantiOrdine").isJsonNull) || (jsonV.has("variantiTastiera") && !jsonV.get("variantiTastiera").isJsonNull)){
                            val variants : ArrayList<Any> = ArrayList<Any>()
                            if(jsonV.has("variantiOrdine") && !jsonV.get("variantiOrdine").isJsonNull) {
                                val varianti = jsonV.get("variantiOrdine").asJsonArray
                                for (v in varianti) {
                                    val vArt = v.asJsonObject
                                    val variant = HashMap<String, Any>()

                                    if (vArt.has("idarticolo") && !vArt.get("idarticolo").isJsonNull) variant.put("idarticolo", vArt.get("idarticolo").asInt)
                                    if (vArt.has("qta") && !vArt.get("qta").isJsonNull) variant.put("qta", vArt.get("qta").asInt)
                                    if (vArt.has("idprezzo") && !vArt.get("idprezzo").isJsonNull) variant.put("idprezzo", vArt.get("idprezzo").asInt)
                                    if (vArt.has("idudm") && !vArt.get("idudm").isJsonNull) variant.put("idudm", vArt.get("idudm").asInt)
                                    if (vArt.has("scala_udm") && !vArt.get("scala_udm").isJsonNull) variant.put("scala_udm", vArt.get("scala_udm").asInt)
                                    if (vArt.has("articolo") && !vArt.get("articolo").isJsonNull) variant.put("articolo", vArt.get("articolo").asString)
                                    if (vArt.has("note") && !vArt.get("note").isJsonNull) variant.put("note", vArt.get("note").asString)

                                    // Every variant gets the same idStatoAvanzamento value that
                                    // the item itself gets at the end of the loop.
                                    variant.put("idStatoAvanzamento", 15)

                                    variants.add(variant)
                                }
                            }
                            if(jsonV.has("variantiTastiera") && !jsonV.get("variantiTastiera").isJsonNull) {
                                val varianti = jsonV.get("variantiTastiera").asJsonArray
                                for (v in varianti) {
                                    val vArt = v.asJsonObject
                                    val variant = HashMap<String, Any>()
                                    if (vArt.has("idarticolo") && !vArt.get("idarticolo").isJsonNull) variant.put("idarticolo", vArt.get("idarticolo").asInt)
                                    if (vArt.has("qta") && !vArt.get("qta").isJsonNull) variant.put("qta", vArt.get("qta").asInt)
                                    if (vArt.has("idprezzo") && !vArt.get("idprezzo").isJsonNull) variant.put("idprezzo", vArt.get("idprezzo").asInt)
                                    if (vArt.has("idudm") && !vArt.get("idudm").isJsonNull) variant.put("idudm", vArt.get("idudm").asInt)
                                    if (vArt.has("scala_udm") && !vArt.get("scala_udm").isJsonNull) variant.put("scala_udm", vArt.get("scala_udm").asInt)
                                    if (vArt.has("articolo") && !vArt.get("articolo").isJsonNull) variant.put("articolo", vArt.get("articolo").asString)
                                    if (vArt.has("note") && !vArt.get("note").isJsonNull) variant.put("note", vArt.get("note").asString)

                                    variant.put("idStatoAvanzamento", 15)

                                    variants.add(variant)
                                }
                            }

                            param_map.put("varianti", variants)
                        }
                    }
                    // The loop variable v inside the variant loops shadows the cart item only
                    // within those loops. Here v is the cart item again, and its idarticolo and
                    // count override any same-named keys copied from the JSON.
                    param_map.put("idarticolo", v.idarticolo)
                    param_map.put("qta", v.count)
                    param_map.put("idStatoAvanzamento", 15)

                    param_array.add(param_map)
                }
                params.put("listaOrdini", param_array)

                ApiRequestPost(context, "webapi/api/orders/addToOrder", params, listener)
            }

            /**
             * Builds two lists in one request: listaOrdini for toAdd and listaOrdiniToRemove for
             * toRemove. Both use the same field copying, but the removal entries carry no
             * idStatoAvanzamento and take variants only from variantiOrdine.
             */
            fun modifyOrder(context: Context, idPrenotazione : String, toAdd : MutableList<CartItem>, toRemove : MutableList<CartItem>, listener: ApiListener?){
                val params = HashMap<String, Any>()
                params.put("idPrenotazione", idPrenotazione)
                val param_array = ArrayList<Any>()
                for(v in toAdd){
                    val param_map = HashMap<String, Any>()
                    // As in addToOrder, an item whose articolo is null or JSON null is sent with
                    // only idarticolo, qta and idStatoAvanzamento.
                    if(v.articolo != null && !v.articolo!!.isJsonNull){
                        // When articolo wraps a nested articolo object, only the five base fields
                        // are copied from it, and no idvend, idgruppo or varianti are sent for
                        // that item.
                        if(v.articolo!!.asJsonObject.has("articolo") && !v.articolo!!.asJsonObject.get("articolo").isJsonNull) {
                            val jsonV = v.articolo!!.asJsonObject.get("articolo").asJsonObject
                            if (jsonV.has("idprezzo") && !jsonV.get("idprezzo").isJsonNull) {
                                param_map.put("idprezzo", jsonV.get("idprezzo").asInt)
                            }
                            if (jsonV.has("idudm") && !jsonV.get("idudm").isJsonNull) {
                                param_map.put("idudm", jsonV.get("idudm").asInt)
                            }
                            if (jsonV.has("scala_udm") && !jsonV.get("scala_udm").isJsonNull) {
                                param_map.put("scala_udm", jsonV.get("scala_udm").asInt)
                            }
                            if (jsonV.has("articolo") && !jsonV.get("articolo").isJsonNull) {
                                param_map.put("articolo", jsonV.get("articolo").asString)
                            }
                            if (jsonV.has("note") && !jsonV.get("note").isJsonNull) {
                                param_map.put("note", jsonV.get("note").asString)
                            }
                        }else {
                            // Otherwise the fields are read directly from articolo. This branch
                            // also sends idvend and idgruppo as strings and builds varianti from
                            // both variant arrays, each variant marked with idStatoAvanzamento 15.
                            if (v.articolo!!.has("idprezzo") && !v.articolo!!.get("idprezzo").isJsonNull){
                                param_map.put("idprezzo", v.articolo!!.get("idprezzo").asInt)
                            }
                            if (v.articolo!!.has("idudm") && !v.articolo!!.get("idudm").isJsonNull){
                                param_map.put("idudm", v.articolo!!.get("idudm").asInt)
                            }
                            if (v.articolo!!.has("scala_udm") && !v.articolo!!.get("scala_udm").isJsonNull){
                                param_map.put("scala_udm", v.articolo!!.get("scala_udm").asInt)
                            }
                            if (v.articolo!!.has("articolo") && !v.articolo!!.get("articolo").isJsonNull){
                                param_map.put("articolo", v.articolo!!.get("articolo").asString)
                            }
                            if (v.articolo!!.has("note") && !v.articolo!!.get("note").isJsonNull){
                                param_map.put("note", v.articolo!!.get("note").asString)
                            }
                            if (v.articolo!!.has("idvend") && !v.articolo!!.get("idvend").isJsonNull){
                                param_map.put("idvend", v.articolo!!.get("idvend").asString)
                            }
                            if (v.articolo!!.has("idgruppo") && !v.articolo!!.get("idgruppo").isJsonNull){
                                param_map.put("idgruppo", v.articolo!!.get("idgruppo").asString)
                            }
                            if((v.articolo!!.has("variantiOrdine") && !v.articolo!!.get("variantiOrdine").isJsonNull) || (v.articolo!!.has("variantiTastiera") && !v.articolo!!.get("variantiTastiera").isJsonNull)){
                                val variants : ArrayList<Any> = ArrayList<Any>()
                                if(v.articolo!!.has("variantiOrdine") && !v.articolo!!.get("variantiOrdine").isJsonNull) {
                                    val varianti = v.articolo!!.get("variantiOrdine").asJsonArray
                                    for (v in varianti) {
                                        val vArt = v.asJsonObject
                                        val variant = HashMap<String, Any>()

                                        if (vArt.has("idarticolo") && !vArt.get("idarticolo").isJsonNull) variant.put("idarticolo", vArt.get("idarticolo").asInt)
                                        if (vArt.has("qta") && !vArt.get("qta").isJsonNull) variant.put("qta", vArt.get("qta").asInt)
                                        if (vArt.has("idprezzo") && !vArt.get("idprezzo").isJsonNull) variant.put("idprezzo", vArt.get("idprezzo").asInt)
                                        if (vArt.has("idudm") && !vArt.get("idudm").isJsonNull) variant.put("idudm", vArt.get("idudm").asInt)
                                        if (vArt.has("scala_udm") && !vArt.get("scala_udm").isJsonNull) variant.put("scala_udm", vArt.get("scala_udm").asInt)
                                        if (vArt.has("articolo") && !vArt.get("articolo").isJsonNull) variant.put("articolo", vArt.get("articolo").asString)
                                        if (vArt.has("note") && !vArt.get("note").isJsonNull) variant.put("note", vArt.get("note").asString)
                                        if (vArt.has("idvend") && !vArt.get("idvend").isJsonNull) variant.put("idvend", vArt.get("idvend").asString)
                                        if (vArt.has("idgruppo") && !vArt.get("idgruppo").isJsonNull) variant.put("idgruppo", vArt.get("idgruppo").asString)

                                        variant.put("idStatoAvanzamento", 15)

                                        variants.add(variant)
                                    }
                                }
                                if(v.articolo!!.has("variantiTastiera") && !v.articolo!!.get("variantiTastiera").isJsonNull) {
                                    val varianti = v.articolo!!.get("variantiTastiera").asJsonArray
                                    for (v in varianti) {
                                        val vArt = v.asJsonObject
                                        val variant = HashMap<String, Any>()
                                        if (vArt.has("idarticolo") && !vArt.get("idarticolo").isJsonNull) variant.put("idarticolo", vArt.get("idarticolo").asInt)
                                        if (vArt.has("qta") && !vArt.get("qta").isJsonNull) variant.put("qta", vArt.get("qta").asInt)
                                        if (vArt.has("idprezzo") && !vArt.get("idprezzo").isJsonNull) variant.put("idprezzo", vArt.get("idprezzo").asInt)
                                        if (vArt.has("idudm") && !vArt.get("idudm").isJsonNull) variant.put("idudm", vArt.get("idudm").asInt)
                                        if (vArt.has("scala_udm") && !vArt.get("scala_udm").isJsonNull) variant.put("scala_udm", vArt.get("scala_udm").asInt)
                                        if (vArt.has("articolo") && !vArt.get("articolo").isJsonNull) variant.put("articolo", vArt.get("articolo").asString)
                                        if (vArt.has("note") && !vArt.get("note").isJsonNull) variant.put("note", vArt.get("note").asString)
                                        if (vArt.has("idvend") && !vArt.get("idvend").isJsonNull) variant.put("idvend", vArt.get("idvend").asString)
                                        if (vArt.has("idgruppo") && !vArt.get("idgruppo").isJsonNull) variant.put("idgruppo", vArt.get("idgruppo").asString)

                                        variant.put("idStatoAvanzamento", 15)

                                        variants.add(variant)
                                    }
                                }

                                param_map.put("varianti", variants)
                            }
                        }
                    }
                    // idarticolo, qta and idStatoAvanzamento from the cart item are written last,
                    // so they take precedence over any value copied from the JSON.
                    param_map.put("idarticolo", v.idarticolo)
                    param_map.put("qta", v.count)
                    param_map.put("idStatoAvanzamento", 15)

                    param_array.add(param_map)
                }
                // Each item to remove becomes an entry of listaOrdiniToRemove, built with the same
                // two-branch field copying as toAdd.
                val param_array_remove = ArrayList<Any>()
                for(v in toRemove){
                    val param_map = HashMap<String, Any>()

                    if(v.articolo != null && !v.articolo!!.isJsonNull) {
                        if(v.articolo!!.asJsonObject.has("articolo") && !v.articolo!!.asJsonObject.get("articolo").isJsonNull) {
                            val jsonV = v.articolo!!.asJsonObject.get("articolo").asJsonObject
                            if (jsonV.has("idprezzo") && !jsonV.get("idprezzo").isJsonNull) {
                                param_map.put("idprezzo", jsonV.get("idprezzo").asInt)
                            }
                            if (jsonV.has("idudm") && !jsonV.get("idudm").isJsonNull) {
                                param_map.put("idudm", jsonV.get("idudm").asInt)
                            }
                            if (jsonV.has("scala_udm") && !jsonV.get("scala_udm").isJsonNull) {
                                param_map.put("scala_udm", jsonV.get("scala_udm").asInt)
                            }
                            if (jsonV.has("articolo") && !jsonV.get("articolo").isJsonNull) {
                                param_map.put("articolo", jsonV.get("articolo").asString)
                            }
                            if (jsonV.has("note") && !jsonV.get("note").isJsonNull) {
                                param_map.put("note", jsonV.get("note").asString)
                            }
                        }else {
                            if (v.articolo!!.has("idprezzo") && !v.articolo!!.get("idprezzo").isJsonNull){
                                param_map.put("idprezzo", v.articolo!!.get("idprezzo").asInt)
                            }
                            if (v.articolo!!.has("idudm") && !v.articolo!!.get("idudm").isJsonNull){
                                param_map.put("idudm", v.articolo!!.get("idudm").asInt)
                            }
                            if (v.articolo!!.has("scala_udm") && !v.articolo!!.get("scala_udm").isJsonNull){
                                param_map.put("scala_udm", v.articolo!!.get("scala_udm").asInt)
                            }
                            if (v.articolo!!.has("articolo") && !v.articolo!!.get("articolo").isJsonNull){
                                param_map.put("articolo", v.articolo!!.get("articolo").asString)
                            }
                            if (v.articolo!!.has("note") && !v.articolo!!.get("note").isJsonNull){
                                param_map.put("note", v.articolo!!.get("note").asString)
                            }
                            if (v.articolo!!.has("idvend") && !v.articolo!!.get("idvend").isJsonNull){
                                param_map.put("idvend", v.articolo!!.get("idvend").asString)
                            }
                            if (v.articolo!!.has("idgruppo") && !v.articolo!!.get("idgruppo").isJsonNull){
                                param_map.put("idgruppo", v.articolo!!.get("idgruppo").asString)
                            }
                            // Removal variants come only from variantiOrdine and get no
                            // idStatoAvanzamento. Any variantiTastiera array on an item being
                            // removed is not sent.
                            if(v.articolo!!.has("variantiOrdine") && !v.articolo!!.get("variantiOrdine").isJsonNull) {
                                val variants = ArrayList<Any>()
                                val varianti = v.articolo!!.get("variantiOrdine").asJsonArray
                                for (v in varianti) {
                                    val vArt = v.asJsonObject
                                    val variant = HashMap<String, Any>()
                                    if (vArt.has("idarticolo") && !vArt.get("idarticolo").isJsonNull) variant.put("idarticolo", vArt.get("idarticolo").asInt)
                                    if (vArt.has("qta") && !vArt.get("qta").isJsonNull) variant.put("qta", vArt.get("qta").asInt)
                                    if (vArt.has("idprezzo") && !vArt.get("idprezzo").isJsonNull) variant.put("idprezzo", vArt.get("idprezzo").asInt)
                                    if (vArt.has("idudm") && !vArt.get("idudm").isJsonNull) variant.put("idudm", vArt.get("idudm").asInt)
                                    if (vArt.has("scala_udm") && !vArt.get("scala_udm").isJsonNull) variant.put("scala_udm", vArt.get("scala_udm").asInt)
                                    if (vArt.has("articolo") && !vArt.get("articolo").isJsonNull) variant.put("articolo", vArt.get("articolo").asString)
                                    if (vArt.has("note") && !vArt.get("note").isJsonNull) variant.put("note", vArt.get("note").asString)
                                    if (vArt.has("idvend") && !vArt.get("idvend").isJsonNull) variant.put("idvend", vArt.get("idvend").asString)
                                    if (vArt.has("idgruppo") && !vArt.get("idgruppo").isJsonNull) variant.put("idgruppo", vArt.get("idgruppo").asString)

                                    variants.add(variant)
                                }
                                param_map.put("varianti", variants)
                            }
                        }
                    }
                    // Removal entries carry idarticolo and qta from the cart item but no
                    // idStatoAvanzamento.
                    param_map.put("idarticolo", v.idarticolo)
                    param_map.put("qta", v.count)

                    param_array_remove.add(param_map)
                }
                // Both lists are always present in the body, and either one is an empty array when
                // its input list is empty.
                params.put("listaOrdini", param_array)
                params.put("listaOrdiniToRemove", param_array_remove)

                ApiRequestPost(context, "webapi/api/orders/modifyOrder", params, listener)
            }
        }
    }
}
