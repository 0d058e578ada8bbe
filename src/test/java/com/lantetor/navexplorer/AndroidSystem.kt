package com.lantetor.navexplorer

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.PreferenceManager
import com.lantetor.navexplorerlibrary.App
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Plays the Android system for the apps under Robolectric, which records startService and
 * startActivity without running them: it grants permissions, runs each started service (one
 * instance per class) and waits for the main looper's work.
 */
object AndroidSystem {
    /** The running services of the current test's application (Robolectric makes one a test). */
    private val services = HashMap<Class<*>, Service>()
    private var servicesApp: Any? = null

    val app get() = App.appContext as android.app.Application

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun grantStorage() = grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun phoneSettings(scan: Boolean = false) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_open_ports", scan).commit()

    /** FileProvider keeps the roots it read first; each test's storage lies elsewhere. */
    fun freshFileProvider() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** Wi-Fi connected as the device reports it, at this address. */
    fun wifi(address: String) {
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI, true)
        val wifi = app.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        wifi.isWifiEnabled = true
        val info = org.robolectric.shadows.ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName(address))
        shadowOf(info).setNetworkId(1)
        shadowOf(wifi).setConnectionInfo(info)
    }

    /** Runs the services started so far and destroys those stopped; returns how many were run. */
    fun runServices(): Int {
        if (servicesApp !== app) {
            services.clear()
            servicesApp = app
        }
        var count = 0
        while (true) {
            val stop = shadowOf(app).nextStoppedService
            if (stop != null) {
                services.remove(Class.forName(stop.component!!.className))?.onDestroy()
                continue
            }
            val intent = shadowOf(app).nextStartedService ?: return count
            val cls = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(cls) { Robolectric.buildService(cls as Class<Service>, intent).create().get() }
            service.onStartCommand(intent, 0, ++count)
        }
    }

    /** Idles the main looper and runs started services until done() or the time runs out. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper()
            runServices()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** Waits for the app to start an activity of this class, passing over the others. */
    fun waitForActivity(cls: Class<*>): Intent = waitForActivity { it.component?.className == cls.name }

    fun waitForActivity(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitFor { generateSequence { nextStartedActivity() }.firstOrNull(match)?.also { found = it } != null }
        return found ?: throw AssertionError("the activity was not started")
    }

    fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun screenshot(activity: Activity, name: String, width: Int = 1080, height: Int = 1920) {
        val view = activity.window.decorView
        view.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File("target").mkdirs()
        File("target/$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun RecyclerView.names(): List<String> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.file_name).text.toString() }
}

fun RecyclerView.row(name: String): View {
    names()
    return (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.file_name).text == name }
}

fun touch(view: View, holdMillis: Long) {
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 500f, 5f, 0))
    ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS)
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 500f, 5f, 0))
    ShadowLooper.idleMainLooper()
}

fun tap(view: View) = touch(view, 10)

fun longPress(view: View) = touch(view, 1000)

/**
 * As the system does, startService sends a parcelled copy of the intent, so the sender's later
 * changes to its extras (a list cleared once sent) don't reach the service.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ParcellingContextImpl : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): android.content.ComponentName? {
        val parcel = android.os.Parcel.obtain()
        try {
            service.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return super.startService(Intent.CREATOR.createFromParcel(parcel))
        } finally {
            parcel.recycle()
        }
    }
}
