/*
 * Brings the app up once under Robolectric on a fixed phone-sized screen with native graphics, so
 * the output shows real rendering. The POS server must already be running when the app starts. The
 * screen is read only after the login view turns visible.
 */
package it.solravia.waiter

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, run by the README's start command (not by `mvn test`): the POS stand-in, then
 * the app against it until the login screen has loaded; prints the screen's texts and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class Start {
    companion object {
        /**
         * JUnit's static class hook runs this once before the test method, so whatever
         * AppHarness.beforeApplication prepares is already in place when the activity is launched
         * below.
         */
        @BeforeClass @JvmStatic fun beforeApplication() = AppHarness.beforeApplication()
    }

    @Test
    fun start() {
        // The server starts before the launch so that it is already serving when the app starts.
        // It is stopped only as the last step, after the screen has been captured.
        val server = AppHarness.startServer()
        val activity = AppHarness.launch().get()
        val login = activity.findViewById<android.view.View>(R.id.login_view)
        // This blocks until the login view turns visible. Without the wait, the printed texts and
        // the screenshot could catch a screen that is still loading.
        AppHarness.waitFor { login.visibility == android.view.View.VISIBLE }
        println("POS stand-in: ${server.baseUrl}")
        println(AppHarness.texts(activity.window.decorView).joinToString("\n", "--- screen ---\n"))
        // The relative path resolves against the process's working directory, and the file is
        // written there.
        AppHarness.screenshot(activity, File("target/start.png"))
        server.stop()
    }
}
