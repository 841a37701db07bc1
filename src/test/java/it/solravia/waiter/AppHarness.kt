package it.solravia.waiter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import it.solravia.waiter.helper.StateManager
import org.junit.After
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
        StateManager.GetSharedPrefs(app).edit().putString("base_host", server.baseUrl).commit()
        return server
    }

    fun launch(): ActivityController<MainActivity> {
        val app: Context = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper (where the server's answers arrive) until the condition holds. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    /** The texts of the visible views, in layout order. */
    fun texts(root: View): List<String> {
        if (!root.isShown) return emptyList()
        if (root is TextView) return listOf(root.text.ifEmpty { root.hint ?: "" }.toString()).filter { it.isNotBlank() }
        if (root is ViewGroup) return (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        return emptyList()
    }

    /** The shown TextView with exactly this text, or null. */
    fun find(root: View, text: String): View? {
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps a text as a finger would: the nearest view that takes the click (the text, its button, its row). */
    fun tap(root: View, text: String) {
        var v = find(root, text) ?: throw AssertionError("\"$text\" not on screen: ${texts(root)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The dialog on screen, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Advances the clock frame by frame, drawing each, so animations (sliding panel, drawer) and delayed posts run. */
    fun frames(activity: Activity, ms: Long) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); root.draw(canvas) }
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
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

    open fun server() = PosServer(0)

    /** StateManager's session lives in statics that outlast one test in Robolectric's class loader. */
    @Before fun startServer() {
        StateManager.token = null
        StateManager.postazione = null
        StateManager.posConfiguration = null
        StateManager.curOrder = null
        StateManager.prevOrder = null
        StateManager.uniqueID = "APP_COMANDE_01"
        server = AppHarness.startServer(server())
    }

    @After fun stopServer() = server.stop()

    fun launch(): MainActivity = AppHarness.launch().get()

    /** Job 4's way in: the PIN form of the default station, then the rooms. */
    fun loginWithPin(pin: String = "1234"): MainActivity {
        val activity = launch()
        waitFor { activity.findViewById<View>(R.id.login_pin_view).isShown }
        activity.findViewById<EditText>(R.id.login_pin_input).setText(pin)
        activity.findViewById<View>(R.id.login_btn).performClick()
        waitFor { activity.navController!!.currentDestination!!.id == R.id.roomsFragment }
        return activity
    }

    fun waitFor(seconds: Int = 10, condition: () -> Boolean) = AppHarness.waitFor(seconds, condition)

    /** Jobs 10, 17, 18's way to the products screen: room Terrazza, its reserved table 21 ("Tavolo 6"), Ordina. */
    fun openProducts(activity: MainActivity) {
        val root = activity.window.decorView
        waitFor { AppHarness.find(root, "Terrazza") != null }
        AppHarness.tap(root, "Terrazza")
        waitFor { AppHarness.find(root, "Tavolo 6") != null }
        AppHarness.tap(root, "Tavolo 6")
        waitFor { activity.findViewById<View>(R.id.room_btn_ordina).isEnabled }
        activity.findViewById<View>(R.id.room_btn_ordina).performClick()
        waitFor { AppHarness.find(root, "Acqua naturale") != null }
    }

    /** Taps the plus button of a product's row on the products screen. */
    fun plus(activity: MainActivity, product: String) {
        var row = AppHarness.find(activity.window.decorView, product)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.findViewById<View>(R.id.products_row_list_plus).performClick()
    }
}
