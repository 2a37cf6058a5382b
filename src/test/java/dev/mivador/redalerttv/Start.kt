/*
 * Runs the app's launcher activity in Robolectric for a chosen number of real seconds and plays
 * the system's part. It creates requested services, hands them their start intents, lists them as
 * running in ActivityManager, and keeps the main looper moving. Every 100 ms it renders the main
 * screen, the pages opened, the latest toast and the overlay as text. The text is printed only
 * when it differs from the last print. PNGs of the screen and of the visible overlay are then
 * saved to target/.
 */
package dev.mivador.redalerttv

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The start (see README): runs the app in Robolectric, its host, as a TV would, and does only the
 * host's part. Not part of the test run. Options, as -D on the command line: start.grantOverlay
 * (the user's grant in the TV's settings), start.seconds (how long it runs), alerts.server (the
 * alert server's base, the stand-in on 127.0.0.1:8080 if not given).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-large-land-television-xhdpi")
class Start {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Maps a class name to its single instance, so repeated starts reach the same object, as
     * Android delivers them.
     */
    private val services = HashMap<String, Service>()

    @Test
    fun run() {
        // A random 8-character ANDROID_ID on each run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(8))
        if (System.getProperty("alerts.server") == null) System.setProperty("alerts.server", "http://127.0.0.1:8080")
        // toBoolean() of a missing property is false, so by default the overlay grant is refused.
        ShadowSettings.setCanDrawOverlays(System.getProperty("start.grantOverlay").toBoolean())
        // The launcher intent comes from the package manager, so whichever activity the manifest
        // names is the one launched.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get()
        var shown = ""
        // Ten seconds when start.seconds is not given.
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "10").toLong()
        while (System.currentTimeMillis() < end) {
            // Drains every start request queued since the last round.
            generateSequence { shadowOf(app).nextStartedService }.forEach(::runService)
            // A lazy sequence that is consumed when the screen text is joined below.
            val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: it.action }
            val overlay = WindowManagerGlobal.getInstance().windowViews.singleOrNull { it.id == R.id.alertScrollView }
            val screen = "Screen:\n" + lines(activity.window.decorView).joinToString("\n") { "  $it" } +
                opened.joinToString("") { "\nOpens: $it" } +
                (ShadowToast.getTextOfLatestToast()?.let { "\nToast: $it" } ?: "") +
                "\nOverlay: " + (overlay?.takeIf { it.visibility == View.VISIBLE }?.let { lines(it).joinToString(" | ") } ?: "(hidden)")
            if (screen != shown) {
                println(screen)
                shown = screen
                save(activity.window.decorView, "main-screen")
                overlay?.takeIf { it.visibility == View.VISIBLE }?.let { save(it, "overlay") }
            }
            // Each round is 100 ms of looper time and about 100 ms of wall time.
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            Thread.sleep(100)
        }
    }

    /** As Android would: creates each of the app's services once and hands it each start request. */
    private fun runService(intent: Intent) {
        val name = intent.component!!.className
        val service = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get()
        }
        // The start id is services.size, the number of distinct services created so far, not a
        // count of starts.
        service.onStartCommand(intent, 0, services.size)
        // Replaces the whole list, so ActivityManager's running services name every service
        // created so far.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map {
            ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, it) }
        })
        println("Service running: $name")
    }

    /** The visible texts, a status line's icon named after it. */
    private fun lines(view: View): List<String> = when {
        // An invisible view hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
        // The end drawable is turned into a word, so the status icon shows in the text.
        view is TextView -> listOf(view.text.toString() + when (view.compoundDrawablesRelative[2]?.let { shadowOf(it).createdFromResId }) {
            R.drawable.checkmark -> " [checkmark]"
            R.drawable.red_cross -> " [red cross]"
            else -> ""
        })
        else -> emptyList()
    }

    private fun save(view: View, name: String) {
        // Bitmap.createBitmap throws on a zero width or height, which a view not yet laid out has.
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The same file name each time, so each change overwrites the last image.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
