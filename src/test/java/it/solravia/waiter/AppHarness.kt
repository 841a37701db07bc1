/*
 * Drives the app inside Robolectric for end-to-end tests. AppHarness starts a PosServer or a
 * canned HTTP server and writes its address into base_host. It then launches MainActivity and
 * finds, reads and taps views by their visible text, running the main looper while it waits.
 * AppTest builds per-test setup on top of this: it clears StateManager's statics, starts a server,
 * and offers the shared login, room and products paths. The server must be up and base_host
 * written before launch.
 */
package it.solravia.waiter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sun.net.httpserver.HttpServer
import it.solravia.waiter.helper.Api
import it.solravia.waiter.helper.ApiResponse
import it.solravia.waiter.helper.StateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pos.PosServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Starts the app as its host does: the POS stand-in on a free loopback port, base_host pointed at
 * it, then MainActivity from the manifest's launcher intent (DataManager is the application).
 */
object AppHarness {
    /** Fresco's SoLoader must be in test mode before DataManager.onCreate runs. */
    fun beforeApplication() = SoLoader.setInTestMode()

    fun startServer(server: PosServer = PosServer(0)): PosServer {
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so base_host is stored before this returns.
        StateManager.GetSharedPrefs(app).edit().putString("base_host", server.baseUrl).commit()
        return server
    }

    fun launch(): ActivityController<MainActivity> {
        val app: Context = RuntimeEnvironment.getApplication()
        // Throws a NullPointerException when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup takes the activity through create, start and resume and makes it visible, so its
        // first layout has run when this returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper's due tasks (the server's answers arrive there); [ms] > 0 first moves the clock on, so delayed posts run too. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles until the condition holds; [step] > 0 moves the clock on by that many ms each round (a reload a second later). */
    fun waitFor(seconds: Int = 10, step: Long = 0, condition: () -> Boolean) {
        // The limit is wall-clock time, while idle only moves Robolectric's clock. The sleep gives
        // threads outside the looper, such as the server's, time to answer. Example: waitFor(5,
        // 1000) tries at most about 250 rounds, each one moving the clock 1 s.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(step)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    /** Every view under root, root first, in layout order. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The texts of the visible views, in layout order. */
    fun texts(root: View): List<String> {
        // isShown also checks ancestors, so a hidden parent removes everything under it.
        if (!root.isShown) return emptyList()
        // TextView subclasses such as Button and EditText count too. An empty text falls back to
        // the hint, and blank results are dropped, so an empty EditText with hint "PIN" yields
        // ["PIN"].
        if (root is TextView) return listOf(root.text.ifEmpty { root.hint ?: "" }.toString()).filter { it.isNotBlank() }
        if (root is ViewGroup) return (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        return emptyList()
    }

    /** The shown TextView with exactly this text, or null. */
    fun find(root: View, text: String): View? {
        // Only the text is compared, never the hint, and the first match in depth-first order
        // wins.
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps a text, once shown, as a finger would: the nearest view that takes the click (the text, its button, its row). */
    fun tap(root: View, text: String) {
        waitFor { find(root, text) != null }
        var v = find(root, text)!!
        // Climbs through parents until one has a click listener. If none has one, the cast fails
        // once the parent is no longer a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The rows (a list's item views) under root that show the text, in layout order. */
    fun rows(root: View, text: String): List<View> = views(root).filter { it.parent is RecyclerView && text in texts(it) }

    /** The first of them, or null. */
    fun row(root: View, text: String): View? = rows(root, text).firstOrNull()

    /** Taps a view of the row that shows the text (its plus, minus, card...), once the row is shown. */
    fun tapIn(root: View, text: String, view: Int) {
        waitFor { row(root, text) != null }
        // view is an id looked up inside the first matching row in layout order, even when several
        // rows show the text.
        row(root, text)!!.findViewById<View>(view).performClick()
        idle()
    }

    /** The dialog on screen, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts of the dialog on screen, none when it is closed. */
    fun dialogTexts(): List<String> = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Presses a button (or any text) of the dialog on screen, once it shows it. */
    fun press(text: String) {
        waitFor { text in dialogTexts() }
        // The tap searches only the dialog's own decor view, so the same text on the activity
        // behind it is not picked.
        tap(dialog()!!.window!!.decorView, text)
    }

    /** Points base_host at a server that answers the calls whose path ends with a key of [answers] with its JSON, and the rest with 404. */
    fun answering(answers: Map<String, String>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context at "/" serves every path. The first map entry whose key ends the path
        // answers, so when keys overlap, the map's iteration order decides.
        createContext("/") { ex ->
            val body = answers.entries.find { ex.requestURI.path.endsWith(it.key) }?.value?.toByteArray()
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
        // The port is read from the bound address, because port 0 lets the system pick a free one.
        // The caller owns the returned server and must stop it.
        StateManager.GetSharedPrefs(RuntimeEnvironment.getApplication()).edit().putString("base_host", "http://127.0.0.1:${address.port}").commit()
    }

    /** Waits for the error dialog of a refused call, checks that it tells [message], and closes it with OK. */
    fun errorDialog(message: String) {
        waitFor { dialog() != null }
        // The texts must match this exact list, in order: title, message, button.
        assertEquals(listOf("Errore", message, "OK"), dialogTexts())
        press("OK")
    }

    /** Advances the clock frame by frame, drawing each, so animations (sliding panel, drawer) and delayed posts run. */
    fun frames(activity: Activity, ms: Long) {
        val root = activity.window.decorView
        // Needs a laid-out window, since the bitmap takes the decor view's current size.
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Runs ms/16 frames of 16 ms each, so 500 ms gives 31 frames and 496 ms in all; a
        // remainder under 16 ms is dropped.
        repeat((ms / 16).toInt()) { idle(16); root.draw(canvas) }
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Draws the decor view as it stands, without running pending looper tasks first.
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Base of the app's tests: the POS stand-in (its own sample data unless a test passes other data) and the app started against it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass @JvmStatic fun beforeApplication() = AppHarness.beforeApplication()
    }

    lateinit var server: PosServer

    /**
     * Subclasses override this to serve other data; it is called once before each test.
     */
    open fun server() = PosServer(0)

    /** StateManager's session lives in statics that outlast one test in Robolectric's class loader. */
    @Before fun startServer() {
        // These are cleared before the server starts, so no test sees a login or order left over
        // from an earlier one.
        StateManager.token = null
        StateManager.postazione = null
        StateManager.posConfiguration = null
        StateManager.curOrder = null
        StateManager.prevOrder = null
        // uniqueID gets a fixed value, so every test starts with the same one.
        StateManager.uniqueID = "APP_COMANDE_01"
        server = AppHarness.startServer(server())
    }

    @After fun stopServer() = server.stop()

    fun launch(): MainActivity = AppHarness.launch().get()

    /** Job 4's way in: the PIN form of the default station, then the rooms. */
    fun loginWithPin(pin: String = "1234"): MainActivity {
        val activity = launch()
        // Each round of waitFor runs the main looper, so replies that lead to the PIN form get
        // handled.
        waitFor { activity.findViewById<View>(R.id.login_pin_view).isShown }
        activity.findViewById<EditText>(R.id.login_pin_input).setText(pin)
        activity.findViewById<View>(R.id.login_btn).performClick()
        // A login that never reaches roomsFragment fails the test after the default 10 s.
        waitFor { activity.at() == "roomsFragment" }
        return activity
    }

    fun waitFor(seconds: Int = 10, step: Long = 0, condition: () -> Boolean) = AppHarness.waitFor(seconds, step, condition)

    /** The screen the navigation shows, by its destination's name. */
    fun MainActivity.at(): String = resources.getResourceEntryName(navController!!.currentDestination!!.id)

    /** The fragment of that screen. */
    fun MainActivity.shown(): Fragment = supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!
        .childFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!

    /** Rooms -> the room's map, once its tables are shown. */
    fun openRoom(activity: MainActivity, room: String) {
        AppHarness.tap(activity.window.decorView, room)
        // Waits for both the destination and the shown table list, since the navigation can switch
        // before the room's tables are laid out.
        waitFor { activity.at() == "roomFragment" && activity.shown().view?.findViewById<View>(R.id.room_recyclerview)?.isShown == true }
    }

    /** Jobs 10-18's way to the products screen: room Terrazza, its reserved table 21 ("Tavolo 6"), Ordina; [before] runs just before Ordina. */
    fun openProducts(activity: MainActivity = loginWithPin(), before: () -> Unit = {}): MainActivity {
        openRoom(activity, "Terrazza")
        AppHarness.tap(activity.window.decorView, "Tavolo 6")
        // The wait ends when Ordina becomes enabled after the table tap. before runs after that
        // and ahead of the click.
        waitFor { activity.findViewById<View>(R.id.room_btn_ordina).isEnabled }
        before()
        ordina(activity)
        return activity
    }

    /** Ordina on the room's selected tables: the products screen, once its keyboard (or the server's error) shows. */
    fun ordina(activity: MainActivity) {
        activity.findViewById<View>(R.id.room_btn_ordina).performClick()
        // Either the Antipasti text or any dialog ends the wait, so a test whose order the server
        // refuses does not time out.
        waitFor { activity.at() == "productsFragment" && (AppHarness.find(activity.window.decorView, "Antipasti") != null || AppHarness.dialog() != null) }
    }

    /** Taps the plus button of a product's row on the products screen. */
    fun plus(activity: MainActivity, product: String) = AppHarness.tapIn(activity.window.decorView, product, R.id.products_row_list_plus)

    /** Sends an Api call and waits for its answer: true and the response on success, false and the response on failure. */
    fun call(send: (Api.ApiListener) -> Unit): Pair<Boolean, ApiResponse> {
        // got is set by whichever callback fires. waitFor runs the main looper, where the answers
        // arrive, and a call that never answers fails after 10 s.
        var got: Pair<Boolean, ApiResponse>? = null
        send(object : Api.ApiListener {
            override fun OnSuccess(r: ApiResponse) { got = true to r }
            override fun OnFailure(r: ApiResponse) { got = false to r }
        })
        waitFor { got != null }
        return got!!
    }
}
