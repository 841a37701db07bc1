/*
 * Checks the room list and a room's table map against the POS server. It covers loading and
 * refreshing after errors, each table's card colour and texts, the list/grid choice per room, and
 * the Blocca, Libera and Ordina actions with the reservations they leave on the server. The
 * private helpers read the shown room's map and the background colour of a table's card.
 * TablesTest uses them on data with more reservations, where the tables of one reservation are
 * selected together and the enabled buttons follow the selection.
 */
package it.solravia.waiter

import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonParser
import it.solravia.waiter.AppHarness.dialog
import it.solravia.waiter.AppHarness.dialogTexts
import it.solravia.waiter.AppHarness.errorDialog
import it.solravia.waiter.AppHarness.press
import it.solravia.waiter.AppHarness.rows
import it.solravia.waiter.AppHarness.tap
import it.solravia.waiter.fragments.RoomFragment
import it.solravia.waiter.helper.StateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import pos.PosServer

/**
 * Runs a toolbar menu item by its id, as if it had been picked.
 */
private fun MainActivity.menu(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

private fun MainActivity.map(): RecyclerView = findViewById(R.id.room_recyclerview)

/** The (last drawn) card of the list's row that shows the text. */
private fun card(list: RecyclerView, text: String) = rows(list, text).last() as CardView

/**
 * The card's colour in its default state, compared against R.color values or white.
 */
private fun colour(card: CardView) = card.cardBackgroundColor.defaultColor

/** Jobs 6-10: the rooms, a room's map, and Blocca, Libera and Ordina on its tables. */
@Config(qualifiers = "w411dp-h731dp")
class RoomsTest : AppTest() {

    @Test
    fun job6_roomsLoadToggleRefreshAndOpenTheirMap() {
        // Grid is toggled on a first activity; the second login shows the rooms in a grid, so the
        // choice outlives the activity.
        loginWithPin().menu(R.id.action_change_recycler_manager)
        val activity = loginWithPin()
        val rooms = activity.findViewById<RecyclerView>(R.id.rooms_recyclerview)
        waitFor { AppHarness.texts(rooms) == listOf("Sala principale", "Terrazza") }
        assertTrue(rooms.layoutManager is GridLayoutManager)

        val token = StateManager.token
        StateManager.token = "scaduto"
        // With the invalid token, the refresh fails with the session dialog and the list stays
        // empty.
        activity.menu(R.id.action_refresh)
        errorDialog("Sessione non valida: effettuare di nuovo l'accesso")
        assertEquals(emptyList<String>(), AppHarness.texts(rooms))
        StateManager.token = token
        // A success without the rooms array also offers refresh, which then works.
        val odd = AppHarness.answering(mapOf("rooms/getRooms" to """{"esito": "true", "errorMessage": ""}"""))
        activity.findViewById<View>(R.id.rooms_refresh).performClick()
        waitFor { activity.findViewById<View>(R.id.rooms_refresh).isShown }
        odd.stop(0)
        StateManager.GetSharedPrefs(activity).edit().putString("base_host", server.baseUrl).commit()
        activity.findViewById<View>(R.id.rooms_refresh).performClick()
        openRoom(activity, "Terrazza")
        assertEquals("Terrazza", activity.supportActionBar!!.title)
    }

    @Test
    fun job7_mapShowsStateOccupancyTypeAndSections() {
        val activity = loginWithPin()
        openRoom(activity, "Terrazza")
        // Each card lists the name, the state, occupancy as covers over seats, and the type;
        // Tavolo 6 is booked with 3 of 4, Tavolo 7 is free with 0 of 6.
        assertEquals(listOf("Tavolo 6", "Stato:", "Prenotato", "Occupazione:", "3 / 4", "Tipo:", "Esterno",
                "Tavolo 7", "Stato:", "Libero", "Occupazione:", "0 / 6", "Tipo:", "Esterno"), AppHarness.texts(activity.map()))
        // A booked table's card has card_busy, a free one white, and a selected one card_selected.
        assertEquals(activity.getColor(R.color.card_busy), colour(card(activity.map(), "Tavolo 6")))
        assertEquals(Color.WHITE, colour(card(activity.map(), "Tavolo 7")))
        tap(activity.map(), "Tavolo 7")
        assertEquals(activity.getColor(R.color.card_selected), colour(card(activity.map(), "Tavolo 7")))
        assertTrue(activity.findViewById<Button>(R.id.room_btn_blocca).isEnabled)
        // The grid toggle applies to Terrazza only: Sala principale still shows a list, and
        // Terrazza shows a grid again when reopened.
        activity.menu(R.id.action_change_recycler_manager)
        assertTrue(activity.map().layoutManager is GridLayoutManager)

        activity.onBackPressed()
        openRoom(activity, "Sala principale")
        assertFalse(activity.map().layoutManager is GridLayoutManager)
        // Saletta is an entry on the Sala principale map that opens its own map, titled Saletta,
        // with Tavolo 4 and 5; two Backs then return to the room list.
        tap(activity.map(), "Saletta")
        waitFor { activity.supportActionBar!!.title == "Saletta" && activity.map().isShown }
        assertEquals(listOf("Tavolo 4", "Tavolo 5"), AppHarness.texts(activity.map()).filter { it.startsWith("Tavolo") })
        activity.onBackPressed()
        activity.onBackPressed()
        openRoom(activity, "Terrazza")
        assertTrue(activity.map().layoutManager is GridLayoutManager)

        // A failed reload of the map offers the room's refresh button.
        StateManager.token = "scaduto"
        activity.menu(R.id.action_refresh)
        errorDialog("Sessione non valida: effettuare di nuovo l'accesso")
        assertTrue(activity.findViewById<View>(R.id.room_refresh).isShown)
    }

    @Test
    fun job8_bloccaLocksTheTablesAndOpensTheProductsForTheReservation() {
        val activity = loginWithPin()
        openRoom(activity, "Sala principale")
        tap(activity.map(), "Tavolo 1")
        tap(activity.map(), "Tavolo 2")
        activity.findViewById<View>(R.id.room_btn_blocca).performClick()
        // The lock dialog starts at 6 covers for these two tables, and + makes it 7.
        assertEquals(listOf("Coperti", "-", "6", "+", "Note", "OK", "Annulla"), dialogTexts())
        press("+")
        dialog()!!.findViewById<EditText>(R.id.dialog_locktables_note_txt).setText("Compleanno")
        press("OK")

        waitFor { activity.at() == "productsFragment" }
        val tables = JsonParser().parse(activity.shown().arguments!!.getString("tables")).asJsonArray.map { it.asJsonObject }
        // Both tables reach the products screen under the new reservation 2.
        assertEquals(listOf(11 to 2, 12 to 2), tables.map { it["Idubicazione"].asInt to it["IdPrenota"].asInt })
        // The server stores the 7 covers on each locked table, together with the note and no
        // lines.
        assertEquals("""{"IdPrenotazione":2,"note":"Compleanno","tavoli":[{"idubicazione":11,"posti":7},{"idubicazione":12,"posti":7}],"righe":[]}""",
                server.reservations()[1].toString())

        activity.onBackPressed()
        waitFor(step = 100) { activity.at() == "roomFragment" && activity.map().isShown }
        // Back on the map, Tavolo 1 shows Prenotato and 7 covers over its 2 seats.
        assertEquals(listOf("Tavolo 1", "Stato:", "Prenotato", "Occupazione:", "7 / 2", "Tipo:", "Interno"),
                AppHarness.texts(card(activity.map(), "Tavolo 1")))
    }

    @Test
    fun job9_liberaFreesTheTablesOnceConfirmed() {
        val activity = loginWithPin()
        openRoom(activity, "Terrazza")
        tap(activity.map(), "Tavolo 6")
        val token = StateManager.token
        StateManager.token = "scaduto"
        // The confirm dialog still appears with the invalid token; after OK, the server refuses
        // and the reservation stays.
        activity.findViewById<View>(R.id.room_btn_libera).performClick()
        assertEquals(listOf("Liberare i tavoli?", "I tavoli selezionati saranno liberati.", "OK", "Annulla"), dialogTexts())
        press("OK")
        errorDialog("Sessione non valida: effettuare di nuovo l'accesso")
        assertEquals(1, server.reservations().size())

        StateManager.token = token
        activity.findViewById<View>(R.id.room_btn_libera).performClick()
        press("OK")
        // Freeing Tavolo 6 ends its reservation, so both Terrazza tables show Libero and the
        // server holds none.
        waitFor(step = 100) { AppHarness.texts(activity.map()).count { it == "Libero" } == 2 }
        assertEquals(0, server.reservations().size())
    }

    @Test
    fun job10_ordinaOpensTheProductsForTheSelectedTables() {
        // curOrder is cleared first, so the empty list checked afterwards shows that opening the
        // products set it.
        StateManager.curOrder = null
        val activity = openProducts()
        val tables = JsonParser().parse(activity.shown().arguments!!.getString("tables")).asJsonArray.map { it.asJsonObject }
        // openProducts orders for table 21 under reservation 1.
        assertEquals(listOf(21 to 1), tables.map { it["Idubicazione"].asInt to it["IdPrenota"].asInt })
        assertEquals(emptyList<Any>(), StateManager.curOrder)
    }

    /** A room screen made by RoomFragment.newInstance loads the map of that room. */
    @Test
    fun newInstanceOpensTheRoomOfItsId() {
        val activity = loginWithPin()
        // The fragment is added straight into the content view; Tavolo 6 appearing shows that id 2
        // loads Terrazza's map.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, RoomFragment.newInstance("2")).commitNow()
        waitFor { AppHarness.find(activity.window.decorView, "Tavolo 6") != null }
    }
}

/**
 * The rules under jobs 7-9 on a restaurant with more reservations: Terrazza's tables 21 and 22 held
 * by two reservations, Tavolo 2 and 3 (12, 13) by one; the new reservation doesn't open the order.
 */
@Config(qualifiers = "w411dp-h731dp")
class TablesTest : AppTest() {
    /**
     * These reservations replace the default ones, so 4 is the next id a lock creates, as the lock
     * test checks.
     */
    override fun server() = PosServer(0, JsonParser().parse(PosServer.defaultDataFile().readText()).asJsonObject.apply {
        getAsJsonObject("posConfiguration").addProperty("AttendiOrdinazioneAllaPrenotazioneTavolo", "DISABILITATO")
        add("prenotazioni", JsonParser().parse("""[{"IdPrenotazione": 1, "tavoli": [{"idubicazione": 21, "posti": 3}]},
            {"IdPrenotazione": 2, "tavoli": [{"idubicazione": 12, "posti": 4}, {"idubicazione": 13, "posti": 2}]},
            {"IdPrenotazione": 3, "tavoli": [{"idubicazione": 22, "posti": 5}]}]"""))
    })

    /**
     * Texts of the action buttons that are both shown and enabled, in Blocca, Libera, Ordina
     * order.
     */
    private fun MainActivity.enabled() = listOf(R.id.room_btn_blocca, R.id.room_btn_libera, R.id.room_btn_ordina)
        .map { findViewById<Button>(it) }.filter { it.isShown && it.isEnabled }.map { it.text.toString() }

    /**
     * Which of Tavolo 1 to 3 show card_selected.
     */
    private fun MainActivity.selected() = listOf("Tavolo 1", "Tavolo 2", "Tavolo 3")
        .filter { colour(card(map(), it)) == getColor(R.color.card_selected) }

    @Test
    fun buttonsFollowTheSelectionAndTablesOfAReservationMoveTogether() {
        val activity = loginWithPin()
        openRoom(activity, "Sala principale")
        assertEquals(emptyList<String>(), activity.enabled())
        // Tavolo 1 is free, so only Blocca is enabled.
        tap(activity.map(), "Tavolo 1")
        assertEquals(listOf("Blocca"), activity.enabled())
        // Tavolo 2 brings along Tavolo 3 of the same reservation, and a mix of free and booked
        // tables enables nothing.
        tap(activity.map(), "Tavolo 2")
        assertEquals(listOf("Tavolo 1", "Tavolo 2", "Tavolo 3"), activity.selected())
        assertEquals(emptyList<String>(), activity.enabled())
        // Dropping Tavolo 1 leaves one reservation's tables, which enables Libera and Ordina;
        // tapping Tavolo 3 then drops both of that reservation's tables and hides Blocca.
        tap(activity.map(), "Tavolo 1")
        assertEquals(listOf("Libera", "Ordina"), activity.enabled())
        tap(activity.map(), "Tavolo 3")
        assertEquals(emptyList<String>(), activity.selected())
        assertFalse(activity.findViewById<Button>(R.id.room_btn_blocca).isShown)

        activity.onBackPressed()
        openRoom(activity, "Terrazza")
        // Tavolo 6 and 7 belong to reservations 1 and 3, and two reservations at once enable
        // nothing.
        tap(activity.map(), "Tavolo 6")
        tap(activity.map(), "Tavolo 7")
        assertEquals(emptyList<String>(), activity.enabled())
    }

    @Test
    fun lockAndUnlockSendEveryTableAndTheMapReloads() {
        val activity = loginWithPin()
        openRoom(activity, "Sala principale")
        tap(activity.map(), "Tavolo 1")
        activity.findViewById<Button>(R.id.room_btn_blocca).performClick()
        dialog()!!.findViewById<EditText>(R.id.dialog_locktables_note_txt).setText("Finestra")
        press("OK")
        // The map stays on screen after the lock and reloads with Tavolo 1 booked.
        waitFor(step = 100) { activity.map().isShown && "Prenotato" in AppHarness.texts(card(activity.map(), "Tavolo 1")) }
        assertEquals("roomFragment", activity.at())
        // The new reservation is the fourth on the server, id 4, with the note and Tavolo 1's id
        // 11.
        assertEquals("""{"IdPrenotazione":4,"note":"Finestra","tavoli":[{"idubicazione":11,"posti":2}],"righe":[]}""",
                server.reservations()[3].toString())

        // Tapping Tavolo 3 selects Tavolo 2 too; freeing them removes reservation 2, which leaves
        // 1, 3 and the new 4, and makes Tavolo 2 and 3 the two free tables of the map.
        tap(activity.map(), "Tavolo 3")
        activity.findViewById<Button>(R.id.room_btn_libera).performClick()
        press("OK")
        waitFor(step = 100) { activity.map().isShown && AppHarness.texts(activity.map()).count { it == "Libero" } == 2 }
        assertEquals(listOf(1, 3, 4), server.reservations().map { it.asJsonObject["IdPrenotazione"].asInt })
    }
}
