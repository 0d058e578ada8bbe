package com.lantetor.navexplorer

import android.os.Environment
import com.lantetor.navexplorer.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The phone app's start: plays the system, starts MainActivity and writes target/phone.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStartExample {
    @Test
    fun start() {
        File(Environment.getExternalStorageDirectory(), "Music").mkdirs()
        File(Environment.getExternalStorageDirectory(), "notes.txt").writeText("Notes")
        AndroidSystem.grantStorage()
        AndroidSystem.phoneSettings(scan = false)
        val activity = AndroidSystem.start(MainActivity::class.java)
        AndroidSystem.waitFor(3) { false }
        AndroidSystem.screenshot(activity, "phone")
    }
}
