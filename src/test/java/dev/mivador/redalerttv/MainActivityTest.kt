/*
 * Exercises MainActivity under Robolectric: its status lines and their end icons, the first-launch
 * prompts, the permission checks, starting the service, button logging and FCM token registration.
 * Permissions are set through shadows: the notification manager's enabled flag and
 * ShadowSettings.setCanDrawOverlays. Results are read back from toasts, from recorded activity and
 * service starts, from app_prefs, and from the log lines that the Firebase classes write.
 * serviceStartsOnlyWithBothPermissions relies on each test starting with overlay drawing not
 * granted.
 */
package dev.mivador.redalerttv

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * Set when the test object is built, before any launch, so MainActivity reads this value as
     * the device id.
     */
    private val androidId = "a1b2c3d4e5f60718".also {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, it)  // as a device has
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so onResume has already run when
     * this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Controls what NotificationManager.areNotificationsEnabled reports.
     */
    private fun notificationsEnabled(enabled: Boolean) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(enabled)

    /**
     * Index 2 of the relative drawables is the end one; its resource id tells checkmark from
     * red_cross.
     */
    private fun MainActivity.status(id: Int): Pair<String, Int> {
        val line = findViewById<TextView>(id)
        return line.text.toString() to shadowOf(line.compoundDrawablesRelative[2]).createdFromResId
    }

    /**
     * Idling lets the work the click posted, such as toasts and task listeners, run before the
     * assertions.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The actions of the pages opened for a result: the overlay settings page, the permission prompt. */
    private fun MainActivity.prompts() =
        generateSequence { shadowOf(this).nextStartedActivityForResult?.intent }.map { it.action }.toSet()

    /**
     * Each call takes one recorded start off the queue, and null means none is left.
     */
    private fun startedService() = shadowOf(app).nextStartedService

    @Test
    fun firstLaunchShowsStatusAndOpensBothPrompts() {
        // FirebaseApp is already initialized when the application is created, before any activity.
        assertNotNull("RedAlertApplication initializes Firebase", FirebaseApp.getInstance())
        // With notifications off, a POST_NOTIFICATIONS request is expected among the prompts.
        notificationsEnabled(false)
        val activity = launch()

        assertEquals("השירות לא פועל" to R.drawable.red_cross, activity.status(R.id.serviceStatusTextView))
        assertEquals("הרשאת ציור מעל אפליקציות לא ניתנה" to R.drawable.red_cross,
            activity.status(R.id.overlayPermissionStatusTextView))
        assertEquals("הרשאת התראות לא ניתנה" to R.drawable.red_cross,
            activity.status(R.id.notificationsPermissionStatusTextView))
        assertEquals(setOf(PackageManager.ACTION_REQUEST_PERMISSIONS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            activity.prompts())
        assertEquals("package:dev.mivador.redalerttv", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The first launch marks hasRunBefore and stores the ANDROID_ID as device_id.
        assertTrue(prefs.getBoolean("hasRunBefore", false))
        assertEquals(androidId, prefs.getString("device_id", null))

        // A second launch opens no prompts even though both permissions are still missing, because
        // hasRunBefore is now set.
        assertEquals(emptySet<String>(), launch().prompts())
    }

    @Test
    fun checkPermissionsToastsEachMissingPermissionOrAllFine() {
        notificationsEnabled(false)
        // hasRunBefore skips the first-launch prompts, so any prompts seen come from the button
        // alone.
        prefs.edit().putBoolean("hasRunBefore", true).commit()
        val activity = launch()
        activity.click(R.id.checkPermissionButton)
        assertTrue(ShadowToast.showedToast("יש לאפשר הרשאת התראות!"))
        assertTrue(ShadowToast.showedToast("הרשאת ציור מעל אפליקציות לא ניתנה!"))
        assertEquals(setOf(PackageManager.ACTION_REQUEST_PERMISSIONS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            activity.prompts())

        notificationsEnabled(true)
        ShadowSettings.setCanDrawOverlays(true)
        // The reset makes the latest toast the one from this second click.
        ShadowToast.reset()
        activity.click(R.id.checkPermissionButton)
        assertEquals("הכל תקין!", ShadowToast.getTextOfLatestToast())
        assertEquals(emptySet<String>(), activity.prompts())
    }

    @Test
    fun serviceStartsOnlyWithBothPermissions() {
        prefs.edit().putBoolean("hasRunBefore", true).commit()
        val activity = launch()
        activity.click(R.id.startServiceButton)
        // Notifications are enabled by default here, so only the overlay grant is missing.
        assertEquals("הרשאת ציור מעל אפליקציות לא ניתנה!", ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        notificationsEnabled(false)
        activity.click(R.id.startServiceButton)
        assertEquals("הרשאת התראות לא ניתנה!", ShadowToast.getTextOfLatestToast())
        // Neither refused click may have recorded a start.
        assertNull(startedService())

        notificationsEnabled(true)
        val resumed = launch()  // onResume starts it
        assertEquals("הרשאת ציור מעל אפליקציות ניתנה" to R.drawable.checkmark,
            resumed.status(R.id.overlayPermissionStatusTextView))
        assertEquals(AlertOverlayService::class.java.name, startedService().component!!.className)
        assertEquals("השירות פועל ברקע, אפשר לצאת מהאפליקציה!", ShadowToast.getTextOfLatestToast())
        // With the service already started, clicking again still asks for a start.
        activity.click(R.id.startServiceButton)
        assertEquals(AlertOverlayService::class.java.name, startedService().component!!.className)
    }

    @Test
    fun eachButtonLogsADocumentAndAnAnalyticsEvent() {
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean("hasRunBefore", true).commit()
        val activity = launch()
        activity.click(R.id.checkPermissionButton)
        activity.click(R.id.startServiceButton)
        activity.click(R.id.openSettingsButton)
        // The launch itself logs service_started, since onResume starts the service when both
        // grants are present. The start button logs start_service_clicked and then
        // service_started.
        val events = listOf("service_started", "check_permission_clicked", "start_service_clicked", "service_started", "open_settings_clicked")
        val documents = ShadowLog.getLogsForTag("FirebaseFirestore").map { it.msg }.filter { it.startsWith("set button_logs/") }
        // Each Firestore log line reads "set button_logs/<id> {…}". Cutting at '}' and at ','
        // takes the event value whichever field comes first in the map.
        assertEquals(events, documents.map { it.substringAfter("event=").substringBefore('}').substringBefore(',') })
        // Thirteen digits is the size of an epoch time in milliseconds.
        assertTrue(documents.all { Regex("timestamp=\\d{13}").containsMatchIn(it) })
        val analytics = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("logEvent") }
        // The analytics class logs the Bundle's own toString.
        assertEquals(events.map { "logEvent button_clicked Bundle[{event_name=$it}]" }, analytics)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tokenIsFetchedAndRegisteredOnlyWhileNoneIsStored() {
        launch()
        // Lets the token task's listener run.
        ShadowLooper.idleMainLooper()
        val token = prefs.getString("fcm_token", null)
        assertNotNull(token)
        val writes = ShadowLog.getLogsForTag("FirebaseFirestore").map { it.msg }.filter { it.startsWith("set devices/") }
        assertEquals(1, writes.size)
        // The Firestore class turns serverTimestamp() into a Date and logs its toString, which
        // begins with two three-letter words.
        assertTrue(writes[0], Regex("set devices/$androidId \\{token=$token, timestamp=\\w{3} \\w{3} ").containsMatchIn(writes[0]))

        // With fcm_token now stored, the second launch must not register again.
        ShadowLog.clear()
        launch()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("FirebaseFirestore").none { it.msg.startsWith("set devices/") })
    }
}
