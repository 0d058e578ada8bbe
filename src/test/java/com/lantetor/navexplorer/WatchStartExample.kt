/*
 * Renders the watch app's first screen on a round 227dp configuration. It first puts a Pictures
 * folder and a notes file in external storage and grants storage access. It then starts
 * MainActivityWear, waits, and saves a 454 by 454 screenshot named watch.
 */
package com.lantetor.navexplorer

import android.os.Environment
import com.lantetor.navexplorer.activity.MainActivityWear
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The watch app's start: plays the system, starts MainActivityWear and writes target/watch.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
class WatchStartExample {
    @Test
    fun start() {
        File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs()
        File(Environment.getExternalStorageDirectory(), "notes.txt").writeText("Notes")
        AndroidSystem.grantStorage()
        val activity = AndroidSystem.start(MainActivityWear::class.java)
        AndroidSystem.waitFor(3) { false }
        AndroidSystem.screenshot(activity, "watch", 454, 454)
    }
}
