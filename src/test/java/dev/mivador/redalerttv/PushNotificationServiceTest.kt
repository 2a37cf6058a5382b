/*
 * Calls PushNotificationService's two callbacks directly, the way the push host would, with
 * RemoteMessage objects built here. Shown notifications are read from the shadow
 * NotificationManager, and the token registration is read from the FirebaseFirestore log line.
 */
package dev.mivador.redalerttv

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Hands PushNotificationService what the push host would hand it. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built through the controller, so onCreate has run before any callback.
     */
    private val service = Robolectric.buildService(PushNotificationService::class.java).create().get()

    @Test
    fun aNotificationPartIsShownWithFixedTextsForMissingPartsAndDataAloneShowsNothing() {
        service.onMessageReceived(RemoteMessage(mapOf("city" to "שדרות"), RemoteMessage.Notification("צבע אדום", "שדרות")))
        ShadowLooper.idleMainLooper(1, SECONDS)  // each notification's id is the current time
        // Null title and body must fall back to fixed texts.
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification(null, null)))
        ShadowLooper.idleMainLooper(1, SECONDS)
        // A data-only message must post nothing, so exactly two notifications are expected.
        service.onMessageReceived(RemoteMessage(mapOf("city" to "אשקלון")))

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(setOf("צבע אדום" to "שדרות", "FCM Message" to "You have a new message"),
            shown.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }.toSet())
        assertEquals(listOf("default_channel_id", "default_channel_id"), shown.map { it.channelId })
    }

    @Test
    fun aNewTokenIsStoredAndRegistered() {
        // Set before onNewToken, because the document id is the ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        service.onNewToken("token-2")
        assertEquals("token-2", app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("fcm_token", null))
        // single() also checks that exactly one Firestore write happened.
        val write = ShadowLog.getLogsForTag("FirebaseFirestore").single().msg
        assertTrue(write, write.startsWith("set devices/a1b2c3d4e5f60718 {token=token-2, timestamp="))
    }
}
