/*
 * Drives AlertOverlayService under Robolectric against an AlertServer on a free loopback port,
 * whose URL the app is given through the alerts.server system property. Each test starts the
 * service through Robolectric's service controller and changes the server's current alert over
 * HTTP, as an operator would. It then advances the main looper in small simulated steps, with real
 * sleeps in between, until the overlay window shows the expected lines or hides. The overlay is
 * found among WindowManagerGlobal's window views by its scroll view id. Its rows are read from the
 * TextView children of alertLayout.
 */
package dev.mivador.redalerttv

import alerts.AlertServer
import android.app.Notification
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Runs AlertOverlayService against the alert-server stand-in on a free local port. */
@RunWith(RobolectricTestRunner::class)
class AlertOverlayServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own port and server.
     */
    private val app = RuntimeEnvironment.getApplication()
    // A fixed port, so that the stand-in can be started again on it after a lost connection.
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * A var, because the outage tests stop this server and put a new AlertServer on the same port
     * in its place.
     */
    private var server = AlertServer().start(port)

    /**
     * Runs after the fields above, so server.url is already known; the fixed ANDROID_ID is in
     * place before the service starts.
     */
    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        System.setProperty("alerts.server", server.url)
    }

    /**
     * Clearing the property keeps one test's server address from reaching later tests in the same
     * JVM.
     */
    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("alerts.server")
    }

    /**
     * commit() writes use_socket synchronously before create(), so the service sees it when it
     * starts; null leaves the preference unset. The controller is returned so that tests can get()
     * the service or destroy() it.
     */
    private fun startService(useSocket: Boolean? = null) = Robolectric.buildService(AlertOverlayService::class.java).also {
        useSocket?.let { app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("use_socket", it).commit() }
        it.create().startCommand(0, 1)
    }

    /** What the operator does: POST raises an alert, DELETE clears it. */
    private fun operator(method: String, body: String = "") {
        // The server answers POST and DELETE with a plain 200, so any other code means the request
        // went wrong.
        val connection = URL(server.url + "/api/latestAlerts").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // doOutput must be set before outputStream is taken, or there is no request body to write.
        if (method == "POST") connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    /**
     * The id is repeated in the title so a test can tell which alert is shown; alert("2", "a")
     * gives {"id": "2", "title": "… 2", "data": ["a"]}.
     */
    private fun alert(id: String, vararg areas: String) =
        """{"id": "$id", "title": "ירי רקטות וטילים $id", "data": [${areas.joinToString { "\"$it\"" }}]}"""

    /**
     * Null both when no such window is attached and when more than one is.
     */
    private fun overlay(): View? = WindowManagerGlobal.getInstance().windowViews.singleOrNull { it.id == R.id.alertScrollView }

    /** The overlay's lines, or null while it is hidden. */
    private fun shown(): List<String>? = overlay()!!.takeIf { it.visibility == View.VISIBLE }?.let { view ->
        val rows = view.findViewById<ViewGroup>(R.id.alertLayout)
        (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
    }

    /** Lets the main looper run, in steps of simulated time with real time between them for the network. */
    private fun runUntil(what: String, condition: () -> Boolean) {
        // 200 rounds of 100 ms simulated plus 30 ms real: up to 20 s of looper time and about 6 s
        // of wall time before failing. The real sleep lets the network threads deliver their
        // results to the looper.
        repeat(200) {
            if (condition()) return
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            Thread.sleep(30)
        }
        fail("timed out waiting for $what")
    }

    @Test
    fun pollingShowsEachNewAlertAndHidesOnClearOrError() {
        // assertNull(shown()) below also proves the overlay window is attached right after start,
        // since shown() dereferences overlay() with !!.
        val service = startService().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("צבע אדום פועל ברקע!", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ShadowToast.showedToast("שירות ההתרעות התחיל"))
        assertNull(shown())

        operator("POST", alert("1", "שדרות", "אשקלון"))
        runUntil("the first alert") { shown() == listOf("ירי רקטות וטילים 1", "שדרות", "אשקלון") }
        operator("POST", alert("2", "נתיבות"))
        runUntil("the second alert") { shown() == listOf("ירי רקטות וטילים 2", "נתיבות") }
        // Same id "2" with a new area: the lines must stay as they were, so a repeated id is
        // ignored.
        operator("POST", alert("2", "באר שבע"))
        // Two simulated seconds with a real pause between them leave time for several polls to
        // read the new body.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS)
        Thread.sleep(300)
        ShadowLooper.idleMainLooper(1000, MILLISECONDS)
        assertEquals("the same id changes nothing", listOf("ירי רקטות וטילים 2", "נתיבות"), shown())

        // DELETE makes GET answer 404. After that, the same id must show again, so the service
        // must forget the last id once it hides.
        operator("DELETE")
        runUntil("the clear (404) to hide the overlay") { shown() == null }
        operator("POST", alert("2", "נתיבות"))
        runUntil("the same alert to show again after the clear") { shown() != null }
        // With the server down, the fetch fails and must hide the overlay; the restart on the same
        // port is why the port is fixed.
        server.stop()
        runUntil("the server error to hide the overlay") { shown() == null }
        server = AlertServer().start(port)
        operator("POST", alert("2", "נתיבות"))
        runUntil("the same alert to show again after the error") { shown() != null }
    }

    @Test
    fun aStalledServerTimesOutInsteadOfPilingUpThreads() {
        // Counts the live threads that have fetchAlertData on their stack.
        fun fetching() = Thread.getAllStackTraces().values.count { trace -> trace.any { it.methodName == "fetchAlertData" } }
        // The connection completes in this socket's backlog, but nothing ever accepts it or
        // answers, so each read blocks.
        ServerSocket(0).use { stalled -> // connections wait in its backlog, never answered
            System.setProperty("alerts.server", "http://127.0.0.1:${stalled.localPort}")
            startService()
            // Three simulated seconds, enough for several polls to start.
            repeat(6) { ShadowLooper.idleMainLooper(500, MILLISECONDS) }
            Thread.sleep(500)
            assertTrue(fetching() > 0)
            // After six more real seconds no fetch may remain, so each one must give up within
            // that time.
            Thread.sleep(6000)
            assertEquals("fetches still blocked", 0, fetching())
        }
    }

    @Test
    fun aLongListScrolls() {
        // Posted before the service starts, so the first poll finds all 60 areas.
        operator("POST", alert("1", *Array(60) { "אזור $it" }))
        startService()
        runUntil("the alert") { shown() != null }
        // A scrollY above 0 shows that the overlay scrolls by itself.
        runUntil("the list to scroll") { overlay()!!.scrollY > 0 }
    }

    @Test
    fun webSocketShowsEachFrameHidesOnBadFrameOrFailureAndReconnects() {
        operator("POST", alert("1", "שדרות"))
        startService(useSocket = true)
        // AlertServer sends the current alert when a socket opens, so this arrives without a new
        // POST.
        runUntil("the alert sent on connecting") { shown() == listOf("ירי רקטות וטילים 1", "שדרות") }
        operator("POST", alert("2", "אשקלון"))
        runUntil("the next frame") { shown() == listOf("ירי רקטות וטילים 2", "אשקלון") }
        // "not json" is broadcast as a frame, and it must hide the overlay.
        operator("POST", "not json")
        runUntil("the bad frame to hide the overlay") { shown() == null }
        operator("POST", alert("3", "נתיבות"))
        runUntil("the third frame") { shown() != null }

        server.stop()
        runUntil("the lost connection to hide the overlay") { shown() == null }
        server = AlertServer().start(port)
        operator("POST", alert("3", "נתיבות"))
        // Four simulated seconds plus half a real second with the overlay still hidden:
        // reconnecting must wait longer than that. runUntil then moves past the 5 s mark.
        ShadowLooper.idleMainLooper(4000, MILLISECONDS)
        Thread.sleep(500)
        assertNull("no reconnection before 5 s", shown())
        runUntil("the same alert again on reconnecting after 5 s") { shown() == listOf("ירי רקטות וטילים 3", "נתיבות") }
    }

    @Test
    fun teardownRemovesTheOverlayStopsPollingAndAsksToStartAgain() {
        val controller = startService()
        runUntil("the first poll") { overlay() != null }
        // Drops the recorded start, so the one checked after destroy() can only come from
        // teardown.
        shadowOf(app).clearStartedServices()
        controller.destroy()
        assertNull(overlay())
        assertEquals(AlertOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        ShadowLooper.idleMainLooper(1000, MILLISECONDS)
        // A zero next-task time after idling means no repeating poll is still posted to the main
        // looper.
        assertTrue("nothing left scheduled", ShadowLooper.shadowMainLooper().nextScheduledTaskTime.isZero)
    }
}
