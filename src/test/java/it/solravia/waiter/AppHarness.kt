package it.solravia.waiter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import pos.PosServer
import java.io.File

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
}
