/*
 * An Application subclass that, on process start, writes default values for five preferences and
 * then initializes Fresco and JodaTimeAndroid. It also holds one StateManager for the lifetime of
 * the process.
 */
package it.solravia.waiter.helper

import android.app.Application
import android.content.SharedPreferences
import com.facebook.drawee.backends.pipeline.Fresco
import it.solravia.waiter.R
import net.danlew.android.joda.JodaTimeAndroid

class DataManager : Application() {
    val stateManager = StateManager()

    override fun onCreate() {
        super.onCreate()

        val prefs: SharedPreferences = StateManager.GetSharedPrefs(this@DataManager)
        val editor = prefs.edit()
        // Each key is written only when it is absent, so values changed later survive restarts;
        // the defaults come from string resources.
        if (!prefs.contains("base_host")) {
            editor.putString("base_host", getString(R.string.pref_default_base_host))
        }
        if (!prefs.contains("idnegozio")) {
            editor.putString("idnegozio", getString(R.string.pref_default_idnegozio))
        }
        if (!prefs.contains("web_box")) {
            editor.putString("web_box", getString(R.string.pref_default_web_box))
        }
        if (!prefs.contains("web_operator")) {
            editor.putString("web_operator", getString(R.string.pref_default_web_operator))
        }
        if (!prefs.contains("trackid")) {
            editor.putString("trackid", getString(R.string.pref_default_trackid))
        }
        // The missing defaults are applied together in one batch: in memory at once, and on disk
        // asynchronously.
        editor.apply()

        Fresco.initialize(this@DataManager)
        JodaTimeAndroid.init(this@DataManager)
    }
}
