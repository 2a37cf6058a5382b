/*
 * Handles Firebase Cloud Messaging callbacks: notification payloads become local system
 * notifications, and token refreshes are cached and uploaded. A message's notification title and
 * body, with fallbacks when missing, go to showNotification, which creates the channel if needed
 * and posts. onNewToken stores the token under fcm_token in app_prefs, the key MainActivity reads,
 * and overwrites the Firestore devices document keyed by ANDROID_ID, the same way
 * MainActivity.tryGetToken does.
 */
package dev.mivador.redalerttv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushNotificationService : FirebaseMessagingService() {

    private val db = FirebaseFirestore.getInstance()
    private lateinit var sharedPreferences: SharedPreferences


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)


        // Check if message contains a data payload.
        remoteMessage.data.let { data ->
            if (data.isNotEmpty()) {
            }
        }
        // For notification messages this callback runs only while the app is in the foreground; in
        // the background the system tray shows them directly.
        remoteMessage.notification?.let {
            val notificationTitle = it.title ?: "FCM Message"
            val notificationMessage = it.body ?: "You have a new message"
            showNotification(notificationTitle, notificationMessage)
        }
    }

    private fun showNotification(title: String, message: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The millisecond clock truncated to Int gives each call its own id, so successive
        // notifications do not replace one another.
        val notificationId = System.currentTimeMillis().toInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "default_channel_id"
            val channelName = "Default Channel"
            val channelDescription = "Default Channel Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
            }
            // Creating a channel that already exists only updates its name and description, so
            // repeating this on every notification is harmless.
            notificationManager.createNotificationChannel(channel)
        }

        // Must match the channel id created above; from Android 8 a notification posted to an
        // unknown channel is not shown.
        val notificationBuilder = NotificationCompat.Builder(this, "default_channel_id")
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("fcm_token", token).apply()
        val tokenData = hashMapOf(
            "token" to token,
            "timestamp" to FieldValue.serverTimestamp()
        )
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        db.collection("devices").document(deviceId).set(tokenData)
    }
}
