/*
 * Runs the login screen against a local PosServer and checks settings, the choice of login form
 * per station, PIN and user/password logins, sharing the device id, and the session fields sent
 * with each call. StateManager.uniqueID picks the station before each launch, and the server's
 * received map, keyed by call path, gives the body the app sent for each call. Tests that stop the
 * shared server keep its port so a new one answers at the address the app is set to use.
 */
package it.solravia.waiter

import android.content.Intent
import android.preference.EditTextPreference
import android.preference.Preference
import android.view.View
import android.widget.EditText
import it.solravia.waiter.AppHarness.dialog
import it.solravia.waiter.AppHarness.errorDialog
import it.solravia.waiter.AppHarness.press
import it.solravia.waiter.AppHarness.tap
import it.solravia.waiter.helper.StateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pos.PosServer

/** Jobs 2-5: settings, the login mode of the station, the login itself, sharing the device id; then the session fields Api sends. */
class LoginTest : AppTest() {
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown

    /** Opens a preference of the settings list, types the value in its dialog and confirms. */
    private fun edit(settings: SettingsActivity, key: String, value: String) {
        // Finds the preference's position by key among the list items and clicks it to open its
        // dialog; first throws if no item has that key.
        val list = settings.listView
        shadowOf(list).performItemClick((0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key })
        @Suppress("DEPRECATION") (settings.findPreference(key) as EditTextPreference).editText.setText(value)
        press("OK") // the preference is stored as its dialog closes
    }

    @Test
    fun settingsChangeTheNextCall() {
        val other = PosServer(0).start()
        try {
            val main = AppHarness.launch()
            val activity = main.get()
            waitFor { activity.shown(R.id.login_pin_view) }
            shadowOf(activity).clickMenuItem(R.id.action_settings)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            // The main activity is paused and stopped while settings are in front, as the system
            // would do, so its restart below is what sends the next call.
            main.pause().stop()
            edit(settings.get(), "base_host", other.baseUrl)
            edit(settings.get(), "web_box", "7")
            settings.pause().stop().destroy()
            server.stop() // the old host no longer answers
            main.restart().resume()
            waitFor { activity.shown(R.id.login_pin_view) }
            // The restart fetched the login mode from the new host, carrying the new web_box.
            assertEquals("7", other.received["users/getLoginMode"]!!["web_box"].asString)
        } finally {
            other.stop()
        }
    }

    @Test
    fun loginModeOfTheStationChoosesTheForm() {
        // The configuration can't be had: the spinner stops and refresh is offered, which tries again.
        val port = server.port
        server.stop()
        val down = launch()
        waitFor { down.shown(R.id.login_refresh) }
        server = PosServer(port).start()
        down.findViewById<View>(R.id.login_refresh).performClick()
        waitFor { down.shown(R.id.login_pin_view) }

        // Each station id maps to a login form; APP_COMANDE_04 and an unknown station show only
        // refresh.
        for ((station, shown) in listOf("APP_COMANDE_01" to R.id.login_pin_view, "APP_COMANDE_02" to R.id.login_userpass_view,
                "APP_COMANDE_04" to R.id.login_refresh, "SCONOSCIUTA" to R.id.login_refresh)) {
            StateManager.uniqueID = station
            val activity = launch()
            waitFor { activity.shown(shown) }
            // The login form block is shown exactly when a form, not refresh, is expected; the
            // station names the failing case.
            assertEquals(station, shown != R.id.login_refresh, activity.shown(R.id.login_view))
        }
        // The station configuration is kept in StateManager.posConfiguration after these launches.
        assertEquals(2, StateManager.posConfiguration!!["IdTastieraVarianti"].asInt)

        StateManager.uniqueID = "APP_COMANDE_03" // NONE: straight to the rooms
        val none = launch()
        waitFor { none.at() == "roomsFragment" }

        StateManager.uniqueID = "APP_COMANDE_04"
        val activity = launch()
        waitFor { activity.shown(R.id.login_refresh) }
        // With the server down, refresh ends in an error dialog and leaves refresh offered.
        server.stop()
        activity.findViewById<View>(R.id.login_refresh).performClick()
        errorDialog("Errore del server")
        waitFor { activity.shown(R.id.login_refresh) }
    }

    @Test
    fun pinIsCheckedByTheServer() {
        val activity = launch()
        waitFor { activity.shown(R.id.login_pin_view) }
        val pin = activity.findViewById<EditText>(R.id.login_pin_input)
        activity.findViewById<View>(R.id.login_btn).performClick()
        assertEquals("Inserisci il PIN", pin.error)
        // Gives a background call time to reach the server, so the null below proves no call was
        // made.
        Thread.sleep(300) // nothing is sent
        assertNull(server.received["users/checkUserLogin"])

        pin.setText("9999")
        activity.findViewById<View>(R.id.login_btn).performClick()
        errorDialog("PIN non valido")
        // A rejected PIN is cleared for the next try.
        waitFor { pin.text.isEmpty() }

        // A login answered as a success but without an operator is a session error.
        val base = server.baseUrl
        val odd = AppHarness.answering(mapOf("users/checkUserLogin" to """{"esito": "true", "errorMessage": "", "operatore": null}"""))
        pin.setText("5678")
        activity.findViewById<View>(R.id.login_btn).performClick()
        errorDialog("Sessione non valida")
        odd.stop(0)
        // Points base_host back at the first server once the one giving the odd reply has stopped.
        StateManager.GetSharedPrefs(activity).edit().putString("base_host", base).commit()

        pin.setText("5678")
        activity.findViewById<View>(R.id.login_btn).performClick()
        waitFor { activity.at() == "roomsFragment" }
        // A successful login also starts loading the products, seen as a getPosProducts call.
        waitFor { server.received["orders/getPosProducts"] != null } // cacheAll started
    }

    @Test
    fun userAndPasswordAreCheckedByTheServer() {
        StateManager.uniqueID = "APP_COMANDE_02"
        val activity = launch()
        waitFor { activity.shown(R.id.login_userpass_view) }
        val user = activity.findViewById<EditText>(R.id.login_username_input)
        val password = activity.findViewById<EditText>(R.id.login_password_input)
        user.setText("marco")
        activity.findViewById<View>(R.id.login_btn).performClick()
        // Only the empty field is flagged: the user name is filled, so it has no error.
        assertEquals("Inserisci la password", password.error)
        assertNull(user.error)

        password.setText("giulia123")
        activity.findViewById<View>(R.id.login_btn).performClick()
        errorDialog("Utente o password non validi")
        // A rejected login clears the user name.
        waitFor { user.text.isEmpty() }

        user.setText("marco")
        password.setText("marco123")
        activity.findViewById<View>(R.id.login_btn).performClick()
        waitFor { activity.at() == "roomsFragment" }
    }

    @Test
    fun deviceIdIsShared() {
        StateManager.uniqueID = "APP_COMANDE_02"
        val activity = launch()
        tap(activity.window.decorView, "ID dispositivo: APP_COMANDE_02")
        // Tapping the label starts a chooser wrapping an ACTION_SEND intent with the same text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("ID dispositivo: APP_COMANDE_02", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun apiSendsTheSessionFields() {
        // Session fields saved in the preferences before login must reach the server in later
        // calls.
        StateManager.GetSharedPrefs(RuntimeEnvironment.getApplication()).edit()
            .putString("idnegozio", "5").putString("web_box", "6").putString("web_operator", "7").putString("trackid", "8").commit()
        loginWithPin()
        waitFor { server.received["rooms/getRooms"] != null }
        val mode = server.received["users/getLoginMode"]!!
        val rooms = server.received["rooms/getRooms"]!!
        for ((key, value) in listOf("idnegozio" to "5", "web_box" to "6", "web_operator" to "7", "trackid" to "8"))
            assertEquals(key, value, rooms[key].asString)
        // The login mode call goes before login, so it has no token, while both calls share the
        // session id.
        assertFalse(mode.has("accessToken"))
        assertEquals(StateManager.token, rooms["accessToken"].asString)
        assertEquals(mode["sessionId"], rooms["sessionId"])
        // Before login the station is sent only by its string id; later calls carry its
        // IdPostazione too.
        assertEquals("""{"stringID":"APP_COMANDE_01"}""", mode["postazione"].toString())
        assertEquals(1, rooms["postazione"].asJsonObject["IdPostazione"].asInt)
    }
}
