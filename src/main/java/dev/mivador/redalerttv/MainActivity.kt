/*
 * Main screen that checks the two permissions the alert overlay service depends on (drawing over
 * other apps and, from Android 13, posting notifications), starts AlertOverlayService, and shows a
 * status line for each. onCreate runs the permission check automatically only on the first launch,
 * records that launch in the app_prefs preferences, fetches a messaging token if none is stored,
 * and wires the three buttons. onResume starts the service once overlay permission exists and the
 * service is not already listed as running, then refreshes the status lines. This means that
 * returning from the system overlay settings screen picks up a newly granted permission. Each
 * button press is recorded both in the Firestore button_logs collection and in Firebase Analytics
 * through logAndTrackEvent.
 */
package dev.mivador.redalerttv

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : FragmentActivity() {

    /**
     * Firestore handle shared by event logging and the token upload in tryGetToken.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Assigned in onCreate, so tryGetToken's callback relies on onCreate having run first.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    companion object {
        /**
         * Request code passed when checkPermissions opens the overlay settings screen.
         */
        const val OVERLAY_PERMISSION_REQ_CODE = 1
    }

    /**
     * Reset at the start of each checkPermissions call and set just before the settings screen is
     * launched, so one call opens that screen at most once.
     */
    private var didRequestOverlayPermission = false

    override fun onResume() {
        super.onResume()
        // Overlay permission is granted on a separate system screen; coming back resumes this
        // activity, and this check then starts the service without another button press.
        if (Settings.canDrawOverlays(this) && !isServiceRunning()) {
            startAlertService()
        }
        updateStatusText()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Thread.dumpStack()
        setContentView(R.layout.activity_main)

        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        firebaseAnalytics.setUserId(deviceId)
        // The flag is written true right below, so the automatic permission prompt happens only on
        // the very first onCreate; after that, only the check button runs it.
        val hasRunBefore = sharedPreferences.getBoolean("hasRunBefore", false)
        if (!hasRunBefore) {
            // This is the first time this app is run on this device
            checkPermissions()
        }
        val editor = sharedPreferences.edit()
        editor.putBoolean("hasRunBefore", true)
        editor.apply()
        val fcmToken = sharedPreferences.getString("fcm_token", null)
        // A missing or empty token triggers a fetch; once tryGetToken or
        // PushNotificationService.onNewToken stores one, later launches skip this.
        if (fcmToken.isNullOrEmpty()) {
            tryGetToken()
        }

        val startServiceButton = findViewById<Button>(R.id.startServiceButton)
        val checkPermissionButton = findViewById<Button>(R.id.checkPermissionButton)
        checkPermissionButton.setOnClickListener {
            logAndTrackEvent("check_permission_clicked")
            // The toast appears only when checkPermissions found nothing to request; otherwise
            // that call has already shown its own messages and prompts.
            if (checkPermissions()) {
                Toast.makeText(this, "הכל תקין!", Toast.LENGTH_SHORT).show()
            }
        }
        startServiceButton.setOnClickListener {
            logAndTrackEvent("start_service_clicked")
            startAlertService()
            updateStatusText()
        }
        // ANDROID_ID is also the document id used for the Firestore devices collection when a
        // token is uploaded.
        sharedPreferences.edit().putString("device_id", deviceId).apply()

        val openSettingsButton = findViewById<Button>(R.id.openSettingsButton)
        openSettingsButton.setOnClickListener {
            logAndTrackEvent("open_settings_clicked")
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
    }

    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE lifts the cap on how many services are returned; from Android 8 the
        // list still includes the caller's own services, which is all this lookup needs.
        return manager.getRunningServices(Integer.MAX_VALUE).any {
            AlertOverlayService::class.java.name == it.service.className
        }
    }

    private fun startAlertService() {
        // The service starts only when both checks pass, with overlay permission checked first, so
        // a device missing both sees only the overlay message.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "הרשאת ציור מעל אפליקציות לא ניתנה!", Toast.LENGTH_SHORT).show()
        } else {
            if (!checkNotificationPermission()) {
                Toast.makeText(this, "הרשאת התראות לא ניתנה!", Toast.LENGTH_SHORT).show()
            } else {
                // From Android 8 a service started this way must call startForeground shortly
                // after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, AlertOverlayService::class.java))
                } else {
                    startService(Intent(this, AlertOverlayService::class.java))
                }
                logAndTrackEvent("service_started")
                Toast.makeText(this, "השירות פועל ברקע, אפשר לצאת מהאפליקציה!", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Adds a Firestore document with the device clock time and event name without waiting for the
     * write, then logs a button_clicked Analytics event carrying the name as event_name.
     */
    private fun logAndTrackEvent(eventName: String) {
        val logData = hashMapOf(
            "timestamp" to System.currentTimeMillis(),
            "event" to eventName
        )
        db.collection("button_logs").add(logData)
        val bundle = Bundle()
        bundle.putString("event_name", eventName)
        firebaseAnalytics.logEvent("button_clicked", bundle)
    }

    @SuppressLint("ObsoleteSdkInt")
    fun getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    112
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun checkPermissions(): Boolean {
        var foundIssue = false
        didRequestOverlayPermission = false
        // Below Android 13 notifications need no runtime grant, so the notification part of the
        // check is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !shouldShowRequestPermissionRationale("112") &&
            !NotificationManagerCompat.from(this).areNotificationsEnabled()
        ) {
            foundIssue = true
            Toast.makeText(this, "יש לאפשר הרשאת התראות!", Toast.LENGTH_SHORT).show()
            getNotificationPermission()
        }
        if (!Settings.canDrawOverlays(this)) {
            foundIssue = true
            Toast.makeText(this, "הרשאת ציור מעל אפליקציות לא ניתנה!", Toast.LENGTH_SHORT).show()
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                        "package:$packageName"
                    )
                )
                if (!didRequestOverlayPermission) {
                    didRequestOverlayPermission = true
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE)
                }
            } catch (e: Exception) {
                // Reached when the overlay settings intent cannot be launched, for example when no
                // activity on the device handles it.
                Toast.makeText(
                    this,
                    "המכשיר שלך לא מאפשר לנו לבקש הרשאה, נא לאשר הרשאת ציור מעל אפליקציות בהגדרות המכשיר",
                    Toast.LENGTH_LONG
                ).show()
                val builder = AlertDialog.Builder(this)
                builder.setTitle("המכשיר שלך לא מאפשר לנו לבקש הרשאת ציור.")
                builder.setMessage("במכשירים אלו תהליך ההרשאה חייב להתבצע ידנית. אנא היכנסו לקישור ועקבו אחר ההוראות בוידאו. " +
                        "https://app.example/permission_guide.webm")
                builder.setPositiveButton("הבנתי") { _, _ -> }
                builder.show()
                // The manufacturer name becomes part of the event name, so each brand is logged as
                // a separate event.
                logAndTrackEvent("permission_not_granted_for_device_${Build.MANUFACTURER}")
            }
        }
        return !foundIssue
    }

    /**
     * Re-reads live state on every call instead of caching it, so grants made on system screens
     * show up on resume. Below Android 13 the notification line is left as the layout defines it.
     */
    private fun updateStatusText() {
        val serviceStatusTextView = findViewById<TextView>(R.id.serviceStatusTextView)
        val overlayPermissionStatusTextView = findViewById<TextView>(R.id.overlayPermissionStatusTextView)
        val notificationsPermissionStatusTextView = findViewById<TextView>(R.id.notificationsPermissionStatusTextView)
        if (isServiceRunning()) {
            serviceStatusTextView.text = "השירות פועל"
            serviceStatusTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0)
            serviceStatusTextView.visibility = View.VISIBLE
        } else {
            serviceStatusTextView.text = "השירות לא פועל"
            serviceStatusTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.red_cross, 0)
            serviceStatusTextView.visibility = View.VISIBLE
        }
        if (Settings.canDrawOverlays(this)) {
            overlayPermissionStatusTextView.text = "הרשאת ציור מעל אפליקציות ניתנה"
            overlayPermissionStatusTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0)
            overlayPermissionStatusTextView.visibility = View.VISIBLE
        } else {
            overlayPermissionStatusTextView.text = "הרשאת ציור מעל אפליקציות לא ניתנה"
            overlayPermissionStatusTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.red_cross, 0)
            overlayPermissionStatusTextView.visibility = View.VISIBLE
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                notificationsPermissionStatusTextView.text = "הרשאת התראות ניתנה"
                notificationsPermissionStatusTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0)
                notificationsPermissionStatusTextView.visibility = View.VISIBLE
            } else {
                notificationsPermissionStatusTextView.text = "הרשאת התראות לא ניתנה"
                notificationsPermissionStatusTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.red_cross, 0)
                notificationsPermissionStatusTextView.visibility = View.VISIBLE
            }
        }
    }

    private fun checkOverlayPermission() = Settings.canDrawOverlays(this)

    private fun checkNotificationPermission(): Boolean {
        // Before Android 13 notifications need no runtime permission, so returning true lets
        // startAlertService proceed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        } else {
            true
        }
    }

    /**
     * Runs asynchronously, and a failed fetch is dropped, leaving fcm_token empty so the next
     * onCreate tries again. On success the token is cached under fcm_token and written to
     * devices/<ANDROID_ID> with a server timestamp, replacing any earlier document.
     */
    fun tryGetToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            val token = task.result
            sharedPreferences.edit().putString("fcm_token", token).apply()
            val tokenData = hashMapOf(
                "token" to token,
                "timestamp" to FieldValue.serverTimestamp()
            )
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            db.collection("devices").document(deviceId).set(tokenData)
        })
    }


}
