/*
 * Shows the preference screen inflated from R.xml.preferences. PreferenceActivity saves each edit
 * itself, so this class does nothing beyond inflating that XML.
 */
package it.solravia.waiter

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * Settings screen. It edits base_host, idnegozio, web_box, web_operator and trackid in the default
 * SharedPreferences, which StateManager.GetSharedPrefs reads on the next call.
 */
@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
