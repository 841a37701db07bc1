/*
 * Simulates losing and regaining the network with Robolectric's ConnectivityManager shadow and
 * checks that order calls failing offline are queued, counted in the connection banner and
 * replayed when a Wi-Fi or Ethernet network returns. It also feeds canned HTTP answers straight
 * into ApiRequestPostCallback.onResponse to check how a body becomes a success or an error
 * message. The server is stopped and restarted on the same port, so replayed calls reach the
 * address the app was using; reservationLines then reads what the server recorded.
 */
package it.solravia.waiter

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import com.google.gson.JsonArray
import it.solravia.waiter.AppHarness.find
import it.solravia.waiter.AppHarness.frames
import it.solravia.waiter.AppHarness.idle
import it.solravia.waiter.AppHarness.tap
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiRequestPostCallback
import it.solravia.waiter.helper.CartItem
import it.solravia.waiter.helper.StateManager
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import pos.PosServer

/** Job 17: failed orders queued while offline and replayed on Wi-Fi; then ApiRequestPostCallback's answers, queue and cache. */
@Suppress("DEPRECATION")
class OfflineTest : AppTest() {
    /** Switches the device's network (null: none) and broadcasts the change, as the system does. */
    private fun network(type: Int?) {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null clears the active network; otherwise a connected network of that type is set.
        shadowOf(manager).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        // The broadcast, then idle, lets the app react to the change before the next assertion.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    /**
     * The banner's text while its view is shown, null when hidden.
     */
    private fun MainActivity.banner() =
        if (findViewById<View>(R.id.main_connection_view).isShown) findViewById<TextView>(R.id.main_connection_lbl).text.toString() else null

    private fun reservationLines() = server.reservations()[0].asJsonObject["righe"].asJsonArray.map { it.asJsonObject["nome"].asString }

    @Test
    fun orderSentOfflineIsQueuedAndReplayedOnWifi() {
        StateManager.uniqueID = "APP_COMANDE_03" // login NONE: the stand-in takes the station's calls without a token, also once restarted
        val activity = openProducts(launch())
        plus(activity, "Acqua naturale")
        plus(activity, "Acqua naturale")
        plus(activity, "Caffè")
        val port = server.port
        server.stop()
        network(null)
        // Offline with nothing queued, the banner carries no count.
        assertEquals("Nessuna connessione", activity.banner())

        tap(activity.window.decorView, "Invia ordine")
        frames(activity, 2500) // sent, queued, and back to the room 2 s later
        // The 2 s start once the send's background thread answers, which may be after those frames: the clock runs on.
        waitFor(step = 100) { activity.at() == "roomFragment" && find(activity.window.decorView, "Tavolo 7") != null }
        // The count in brackets is the number of queued calls.
        assertEquals("Nessuna connessione (1)", activity.banner()) // the room map came from the cache

        server = PosServer(port).start()
        network(ConnectivityManager.TYPE_MOBILE)
        Thread.sleep(500)
        idle()
        // A mobile network does not trigger the replay: no lines reach the server and the call
        // stays queued.
        assertEquals(emptyList<String>(), reservationLines())
        assertEquals("Nessuna connessione (1)", activity.banner())

        network(ConnectivityManager.TYPE_WIFI)
        waitFor { reservationLines().size == 3 }
        assertEquals(listOf("Acqua naturale", "Acqua naturale", "Caffè"), reservationLines())
        // After the replay the count leaves the label first, then the banner is hidden.
        waitFor { activity.findViewById<TextView>(R.id.main_connection_lbl).text.toString() == "Nessuna connessione" }
        assertNull(activity.banner())
    }

    @Test
    fun callbackAnswers() {
        // Builds a 200 response with the given body and passes it straight to onResponse; the pair
        // read back holds the success flag and the result.
        fun answer(body: String) = call { listener ->
            val request = Request.Builder().url(server.baseUrl).build()
            val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build()
            ApiRequestPostCallback(null, "webapi/api/rooms/getRooms", RuntimeEnvironment.getApplication(), HashMap<String, Any>(), listener, "k")
                .onResponse(Api.client.newCall(request), response)
        }
        // An esito of "true" means success; the message is the empty errorMessage and Result keeps
        // the whole body.
        answer("""{"esito":"true","errorMessage":"","rooms":[]}""").let { (ok, r) ->
            assertTrue(ok); assertEquals("", r.message); assertTrue(r.Result!!.has("rooms"))
        }
        answer("""{"esito":"false","errorMessage":"Tavolo occupato"}""").let { (ok, r) -> assertFalse(ok); assertEquals("Tavolo occupato", r.message) }
        // Without esito, a Message field is taken as the error.
        answer("""{"Message":"Errore interno"}""").let { (ok, r) -> assertFalse(ok); assertEquals("Errore interno", r.message) }
        answer("""{"esito":"false"}""").let { (ok, r) -> assertFalse(ok); assertNull(r.message); assertFalse(r.Result!!.has("errorMessage")) }
        // A body that is not JSON gives neither a result nor a message.
        answer("<html>Errore</html>").let { (ok, r) -> assertFalse(ok); assertNull(r.Result); assertNull(r.message) }
    }

    @Test
    fun failedCallsAreQueuedOrAnsweredFromTheCacheAndReplayed() {
        StateManager.uniqueID = "APP_COMANDE_03"
        val activity = launch()
        waitFor { find(activity.window.decorView, "Terrazza") != null } // getRooms answered, so cached
        val port = server.port
        server.stop()
        // Online, a failed call is reported as failed even though getRooms was cached.
        assertFalse(call { Api.rooms.getRooms(activity, it) }.first) // online: no cache answer

        network(null)
        StateManager.sessionId = "altra" // the cache key leaves out the session
        call { Api.rooms.getRooms(activity, it) }.let { (ok, r) -> assertTrue(ok); assertEquals(2, r.Result!!["rooms"].asJsonArray.size()) }
        assertFalse(call { Api.rooms.getRoomMap(activity, "99", it) }.first) // never answered, so not cached
        assertFalse(call { Api.rooms.lockTables(activity, JsonArray(), it) }.first) // not queued

        val line = CartItem().apply { idarticolo = 108 }
        // An order call made offline is queued and reported as success, with apiQueue true in the
        // result.
        call { Api.orders.addToOrder(activity, "1", arrayListOf(line), it) }.let { (ok, r) -> assertTrue(ok); assertTrue(r.Result!!["apiQueue"].asBoolean) }
        repeat(2) { assertTrue(call { Api.orders.modifyOrder(activity, "1", arrayListOf(line), arrayListOf(), it) }.first) }
        assertEquals("Nessuna connessione (3)", activity.banner())
        activity.cacheManager.get("apiQueue", false, { queue, _ ->
            assertEquals(listOf("webapi/api/orders/addToOrder", "webapi/api/orders/modifyOrder", "webapi/api/orders/modifyOrder"),
                (queue as JsonArray).map { it.asJsonObject["todo"].asString })
        })

        server = PosServer(port).start()
        // Ethernet, like Wi-Fi, triggers the replay.
        network(ConnectivityManager.TYPE_ETHERNET)
        waitFor { reservationLines().size == 3 } // each replayed call sent once, the two alike too
        waitFor { activity.findViewById<TextView>(R.id.main_connection_lbl).text.toString() == "Nessuna connessione" }
    }
}
