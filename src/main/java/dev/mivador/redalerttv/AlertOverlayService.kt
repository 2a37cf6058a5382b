package dev.mivador.redalerttv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.firebase.analytics.FirebaseAnalytics

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONException
import org.json.JSONObject

class AlertOverlayService : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var alertView: View
    private lateinit var alertScrollView: ScrollView
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var webSocket: WebSocket

    private var useWebSocket: Boolean? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var lastAlertId: String? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    // The function that handles the scrolling logic
    private val scrollRunnable = object : Runnable {
        // Scroll state: a 1 s pause at the top, 2 px steps about every 16 ms, and a 1 s pause at
        // the bottom before returning to 0. For example, 500 px of content in a 200 px view ends
        // at 300, after 150 steps (about 2.4 s).
        var scrollPos = 0
        var endReached = false
        var startReached = true
        override fun run() {

            // Only the position is reset here; the view itself moves back on the next scroll step,
            // after the start pause.
            if (endReached) {
                scrollPos = 0
                endReached = false
                startReached = true
                handler.postDelayed(this, 1000)
                return
            }

            if (startReached) {
                startReached = false
                handler.postDelayed(this, 1000)
                return
            }


            // Assumes the ScrollView has a child. If the content is shorter than the view, the
            // limit is 0 or less, so it only ever cycles through the pauses.
            val scrollViewContentHeight = alertScrollView.getChildAt(0).height
            if (scrollPos >= scrollViewContentHeight - alertScrollView.height) {
                // Loop back to start
                endReached = true
            }
            if (!endReached) {
                // The position can overshoot the limit by up to 2 px; the next run sees it and
                // stops.
                scrollPos += 2
                alertScrollView.scrollTo(0, scrollPos)
            }
            handler.postDelayed(this, 16)
        }
    }

    // The function to fetch alerts from the server periodically
    private val fetchAlerts = object : Runnable {
        override fun run() {
            // Network I/O runs on a fresh thread because it cannot run on the main looper. The
            // next tick is scheduled without waiting for this fetch to finish.
            Thread {
                val alertData = fetchAlertData()
                if (alertData != null) {
                    updateUI(alertData)
                }
            }.start()

            // Schedule the next fetch after a short delay (e.g., 0.5 seconds)
            handler.postDelayed(this, 500)
        }
    }

    /**
     * onCreate already made the service foreground. Repeating it here covers every start request,
     * including sticky restarts.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundServiceWithNotification()  // Start foreground service
        return START_STICKY  // Keep the service running
    }

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The mode is read once per service instance. A missing key means HTTP polling.
        useWebSocket = prefs.getBoolean("use_socket", false)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Set the user ID for Firebase Analytics
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // ANDROID_ID is used both as the analytics user ID and as the deviceId query parameter on
        // the poll URL.
        firebaseAnalytics.setUserId(deviceId)
        // Start foreground service with notification to keep it running
        startForegroundServiceWithNotification()

        Toast.makeText(
            this,
            "שירות ההתרעות התחיל",
            Toast.LENGTH_SHORT
        ).show()
        // Initialize the WindowManager
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // Initialize and add the alert view (this is your overlay view)
        addOverlayView()


        // The window manager and overlay must exist before either alert source or the scroller
        // starts, since all of them touch alertView and alertScrollView.
        if (useWebSocket != true) {
            handler.post(fetchAlerts)
            handler.post(scrollRunnable)  // Start scrolling animation
        }
        else {
            setupWebSocket()
            handler.post(scrollRunnable)  // Start scrolling animation
        }

    }

    // Start the service as foreground to keep it alive
    private fun startForegroundServiceWithNotification() {
        val channelId = "OverlayServiceChannel"

        // Create a notification channel for Android Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing ID does not add a second channel, so repeated
            // calls are harmless.
            val channel = NotificationChannel(
                channelId,
                "צבע אדום פועל ברקע",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        // Create the notification for the foreground service
        val notificationIntent = Intent(this, MainActivity::class.java)
        // An explicit mutability flag is mandatory for PendingIntent from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("צבע אדום פועל ברקע!")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)  // Prevents user from swiping the notification
            .build()

        // The notification ID must be non-zero for startForeground.
        startForeground(1, notification)  // Keeps the service alive as a foreground service
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clean up and stop handlers when the service is destroyed
        if (!useWebSocket!!) {
            // useWebSocket is set in onCreate, so the !! above cannot see null after a normal
            // creation.
            handler.removeCallbacks(fetchAlerts)
            handler.removeCallbacks(scrollRunnable)
        }
        else {
            // 1000 is the WebSocket normal-closure code.
            webSocket.close(1000, "Service Destroyed")
            handler.removeCallbacks(scrollRunnable)
            handler.removeCallbacksAndMessages(null)
        }
        // This throws if the view was never added, for example when addOverlayView failed in
        // onCreate.
        windowManager.removeView(alertView)
        // The service asks to be started again as soon as it is torn down.
        val serviceIntent = Intent(this, AlertOverlayService::class.java)
        startService(serviceIntent)
    }

    private fun fetchAlertData(): JSONObject? {
        val url = URL(System.getProperty("alerts.server", "https://alerts.example") + "/api/latestAlerts?deviceId=" + Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ))
        // Runs on the worker thread from fetchAlerts. Any UI change must be posted to the main
        // looper.
        val conn = url.openConnection() as HttpURLConnection
        // A stalled server times out, so the fetch threads started every 0.5 s do not pile up.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            val inputStream = conn.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            // A blank body returns null and leaves the current overlay as it is.
            if (stringBuilder.isNotBlank()) {
                return JSONObject(stringBuilder.toString())
            }
        }
        catch (e: FileNotFoundException){
            // HttpURLConnection throws FileNotFoundException for a not-found status; that is
            // treated as "no active alert" and hides the overlay.
            runOnUiThread {
                lastAlertId = null
                alertView.findViewById<LinearLayout>(R.id.alertLayout).removeAllViews()
                alertScrollView.visibility = View.GONE
            }
        }
        catch (e: Exception){
            // Network errors and malformed JSON (JSONException) also hide the overlay.
            runOnUiThread {
                lastAlertId = null
                alertView.findViewById<LinearLayout>(R.id.alertLayout).removeAllViews()
                alertScrollView.visibility = View.GONE
            }
        }finally {
            conn.disconnect()
        }
        return null
    }

    // Function to parse the alert data and update the UI
    private fun updateUI(alertData: JSONObject) {
        runOnUiThread {
            // The payload needs "id", "title" and "data"; a missing key throws here on the main
            // thread.
            val currentAlertId = alertData.getString("id")

            // Deduplication is by ID only, until the overlay is hidden. A payload with the same ID
            // but different content is ignored.
            if (currentAlertId != lastAlertId) { // Only update UI if the alert is new
                lastAlertId = currentAlertId // Update the last alert ID

                val alertArray = alertData.getJSONArray("data")
                val alertLayout = alertView.findViewById<LinearLayout>(R.id.alertLayout)
                alertLayout.removeAllViews()
                alertScrollView.visibility = View.VISIBLE

                // Add title view
                val titleView = TextView(this).apply {
                    text = alertData.getString("title")
                    setTextColor(getColor(R.color.white))
                    setTypeface(null, Typeface.BOLD)
                    // 24 sp applies only on large or larger screens; smaller ones keep the default
                    // size.
                    if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        setTextSize(24f) // Set your large text size in SP
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(4, 4, 4, 4)
                    }
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    background = getDrawable(R.drawable.blue_rectangle)
                    setPadding(16, 8, 16, 8) // Optional: Add padding
                }
                alertLayout.addView(titleView)

                // Add alert items
                for (i in 0 until alertArray.length()) {
                    val alertItem = alertArray.getString(i)
                    val alertText = TextView(this).apply {
                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(4, 4, 4, 4)
                        }
                        layoutParams = params
                        text = alertItem
                        setTextColor(getColor(R.color.white))
                        setTypeface(null, Typeface.BOLD)
                        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            setTextSize(24f) // Set your large text size in SP
                        }
                        // Both branches align text to the physical right edge: VIEW_END in LTR,
                        // VIEW_START in RTL.
                        if (resources.configuration.layoutDirection != View.LAYOUT_DIRECTION_RTL) {
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                        }
                        else {
                            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                        }
                        background = getDrawable(R.drawable.orange_rectangle)
                        setPadding(16, 8, 16, 8) // Optional: Add padding
                        // Re-applies wrap-content size and the same 4 px margins already set in
                        // params.
                        margin(4, 4, 4, 4)
                    }
                    alertLayout.addView(alertText)
                }
            }
        }
    }


    // Sets wrap-content size and, where supported, margins; throws if the view has no layout parameters
    fun View.margin(left: Int, top: Int, right: Int, bottom: Int) {
        // Margins and sizes are raw pixels, not dp.
        val layoutParams = layoutParams?.apply {
            width = LinearLayout.LayoutParams.WRAP_CONTENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
        }
        layoutParams?.let {
            if (it is ViewGroup.MarginLayoutParams) {
                it.setMargins(left, top, right, bottom)
            }
            this.layoutParams = it
        } ?: throw IllegalArgumentException("Layout parameters are null")
    }

    // WebSocket setup and handling
    private fun setupWebSocket() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(System.getProperty("alerts.server", "wss://alerts.example") + "/ws/")

            .build()

        // Listener callbacks arrive on OkHttp threads, so every UI change goes through
        // runOnUiThread.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {

            }

            // Only JSON errors are caught. A valid frame with the same ID as the last one changes
            // nothing.
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val alertData = JSONObject(text)
                    updateUI(alertData)
                } catch (e: JSONException) {
                    runOnUiThread {
                        lastAlertId = null
                        alertView.findViewById<LinearLayout>(R.id.alertLayout).removeAllViews()
                        alertScrollView.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("WebSocket", "Error: ${t.message}, Clearing the screen")
                // Clear the alertLayout and hide alertScrollView
                runOnUiThread {
                    lastAlertId = null
                    alertView.findViewById<LinearLayout>(R.id.alertLayout).removeAllViews()
                    alertScrollView.visibility = View.GONE
                }

                // Attempt to reconnect after 5 seconds; onDestroy cancels a pending retry
                // Each retry builds a new client and replaces the webSocket field, so onDestroy
                // closes only the latest socket.
                handler.postDelayed({
                    setupWebSocket() // Reconnect WebSocket
                }, 5000) // 5-second delay before retrying connection
            }
        })

        // Make sure to shut down the OkHttp client when done
        client.dispatcher().executorService().shutdown()
    }

    // Add the overlay view to the window manager
    private fun addOverlayView() {

        // TYPE_APPLICATION_OVERLAY is required from API 26. Either type needs the
        // draw-over-other-apps permission, or addView throws.
        val overlayParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,  // Wrap content size
                WindowManager.LayoutParams.WRAP_CONTENT,  // Wrap content size
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,  // Use new overlay type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,  // Wrap content size
                WindowManager.LayoutParams.WRAP_CONTENT,  // Wrap content size
                WindowManager.LayoutParams.TYPE_PHONE,  // Use older overlay type for API < 26
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
        }

        // With a null root, the root view's own layout_* attributes are not applied; the window
        // params below size it instead.
        alertView = LayoutInflater.from(this).inflate(R.layout.alert_overlay_layout, null)

        alertScrollView = alertView.findViewById(R.id.alertScrollView)
        val currentAlertLayout = alertView.findViewById<LinearLayout>(R.id.alertLayout)


        // As with the item text, both branches push the children to the physical right.
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            currentAlertLayout.gravity = Gravity.START
        }
        else {
            currentAlertLayout.gravity = Gravity.END
        }

        overlayParams.gravity = Gravity.TOP or Gravity.END  // Position it at the top-end corner

        // Leaves 16 px on the right side. This relies on the inflated child having layout params
        // from its XML parent.
        currentAlertLayout.margin(0, 0, 16, 0)

        windowManager.addView(alertView, overlayParams)
    }

    // Run a task on the UI thread
    private fun runOnUiThread(action: Runnable) {
        // This always posts, even on the main thread, so the action runs after the current message
        // rather than inline.
        handler.post(action)
    }

}
