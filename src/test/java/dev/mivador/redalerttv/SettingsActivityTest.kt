/*
 * Reaches SettingsActivity through MainActivity's settings button and toggles the use_socket
 * checkbox twice. It checks the stored value, the warning dialog and the restart toast.
 */
package dev.mivador.redalerttv

import android.content.Context
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsButtonOpensTheSocketSwitchWhichStoresUseSocketWithAWarning() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.openSettingsButton).performClick()
        // Built from the intent that MainActivity recorded, so the activity receives exactly what
        // the button sent.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val list = settings.listView
        // Clicks the row at position 0, which the assertions show is the use_socket preference.
        val clickCheckbox = { list.performItemClick(list.adapter.getView(0, null, list), 0, 0) }

        clickCheckbox()
        // The change listener returns true, so the new value is saved to app_prefs.
        assertTrue(prefs.getBoolean("use_socket", false))
        val warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.warning_title), warning.title)
        assertEquals(app.getString(R.string.socket_warning_message), warning.message)
        assertEquals(app.getString(R.string.restart_required), ShadowToast.getTextOfLatestToast())
        clickCheckbox()
        // A default of true here proves that false was actually written.
        assertFalse(prefs.getBoolean("use_socket", true))
    }
}
