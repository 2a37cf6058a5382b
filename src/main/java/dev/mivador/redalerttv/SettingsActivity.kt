package dev.mivador.redalerttv

import android.app.AlertDialog
import android.os.Bundle
import android.preference.PreferenceActivity
import android.widget.Toast

/**
 * Settings screen, opened from MainActivity. Its one checkbox switches use_socket in app_prefs,
 * the file AlertOverlayService reads when it starts, so a switch takes effect only after the
 * service restarts.
 */
@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager.sharedPreferencesName = "app_prefs"
        addPreferencesFromResource(R.xml.preferences)
        findPreference("use_socket").setOnPreferenceChangeListener { _, _ ->
            AlertDialog.Builder(this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.socket_warning_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            Toast.makeText(this, R.string.restart_required, Toast.LENGTH_LONG).show()
            true
        }
    }
}
