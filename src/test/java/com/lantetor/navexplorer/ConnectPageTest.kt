package com.lantetor.navexplorer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.widget.ImageButton
import android.widget.TextView
import com.lantetor.navexplorer.activity.MainActivity
import com.lantetor.navexplorer.activity.MainActivityWear
import com.lantetor.navexplorer.service.FsService
import com.lantetor.navexplorer.service.RequestListenerService
import com.lantetor.navexplorer.util.SettingsUtil
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round")
class ConnectPageTest {
    /**
     * Runs after each test whatever its outcome, so a failed assertion cannot leave the server on
     * port 2122 for the next test.
     */
    @After
    fun stopServer() {
        if (FsService.isRunning()) AndroidSystem.app.stopService(Intent(AndroidSystem.app, FsService::class.java))
        AndroidSystem.runServices()
    }

    @Test
    fun connectPageServesStorageOverFtpSendsTheAddressAndCancelStops() {
        // A known file in the storage root lets the FTP listing show that the server serves
        // external storage.
        File(Environment.getExternalStorageDirectory(), "watch.txt").writeText("w")
        AndroidSystem.grantStorage()
        AndroidSystem.wifi("127.0.0.1")
        val activity = AndroidSystem.start(MainActivityWear::class.java,
            Intent(AndroidSystem.app, MainActivityWear::class.java).putExtra(RequestListenerService.WIFI_REQUEST_SENT, true))
        val status = { activity.findViewById<TextView>(R.id.status)?.text?.toString() }
        assertTrue(AndroidSystem.waitFor { FsService.isRunning() && status() == activity.getString(R.string.running_summary_started, "ftp://127.0.0.1:2122/") })

        // The address reached the phone's HostNameListenerService over the Data Layer.
        var phone: Intent? = null
        // The address comes back as a start of the phone's MainActivity, and the phone's saved
        // server address is the watch's Wi-Fi address.
        assertTrue(AndroidSystem.waitFor { AndroidSystem.nextStartedActivity()?.also { phone = it } != null })
        assertEquals(MainActivity::class.java.name, phone!!.component!!.className)
        assertEquals("127.0.0.1", SettingsUtil.getServerAddress(activity))

        val client = FTPClient()
        client.connect("127.0.0.1", 2122)
        // An anonymous login with an empty password must succeed. Passive mode has the client open
        // the data connection for the listing.
        assertTrue(client.login("anonymous", ""))
        client.enterLocalPassiveMode()
        assertTrue(client.listNames().contains("watch.txt"))
        client.disconnect()

        // Cancel must stop FsService. The wait covers a stop that completes after the click
        // returns.
        activity.findViewById<ImageButton>(R.id.cancel_button_image)!!.performClick()
        assertTrue(AndroidSystem.waitFor { !FsService.isRunning() })
    }

    @Test
    fun withWifiNotJoinedThePageAsksForItAndLetsTheRequestGoWhenLeft() {
        AndroidSystem.grantStorage()
        AndroidSystem.wifi("127.0.0.1")
        val wifi = AndroidSystem.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A network id of -1 makes the connection info read as not joined, so the page should
        // register a callback to wait for Wi-Fi.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(-1) })
        val connectivity = shadowOf(AndroidSystem.app.getSystemService(ConnectivityManager::class.java))
        val page = Robolectric.buildActivity(MainActivityWear::class.java,
            Intent(AndroidSystem.app, MainActivityWear::class.java).putExtra(RequestListenerService.WIFI_REQUEST_SENT, true)).setup()
        assertEquals(1, connectivity.networkCallbacks.size)
        // Pausing, stopping and destroying the page must unregister that callback, leaving none
        // behind.
        page.pause().stop().destroy()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
