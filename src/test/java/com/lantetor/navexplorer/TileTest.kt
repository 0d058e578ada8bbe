package com.lantetor.navexplorer

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.clockwork.tiles.TileProviderService
import com.lantetor.navexplorer.provider.StorageProviderService
import com.lantetor.navexplorer.service.FsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
class TileTest {
    @After
    fun stopServer() {
        if (FsService.isRunning()) AndroidSystem.app.stopService(Intent(AndroidSystem.app, FsService::class.java))
        AndroidSystem.runServices()
    }

    /** The tile as the host shows it. */
    private fun shown(tileId: Int) = TileProviderService.getTileData(tileId)!!.remoteViews.apply(AndroidSystem.app, FrameLayout(AndroidSystem.app))

    @Test
    fun tileShowsTheChartAndItsButtonStartsThenStopsTheServer() {
        AndroidSystem.grantStorage()
        AndroidSystem.wifi("127.0.0.1")
        val tile = Robolectric.buildService(StorageProviderService::class.java).create().get()
        tile.onTileUpdate(5)
        tile.onTileFocus(5)
        assertTrue(AndroidSystem.waitFor { shown(5).findViewById<ImageView>(R.id.chart_image).drawable != null })
        val chart = (shown(5).findViewById<ImageView>(R.id.chart_image).drawable as BitmapDrawable).bitmap
        val colours = listOf(R.color.audio, R.color.image, R.color.video, R.color.other, R.color.available).map { AndroidSystem.app.getColor(it) }
        val pixels = IntArray(chart.width * chart.height).also { chart.getPixels(it, 0, chart.width, 0, 0, chart.width, chart.height) }
        assertTrue(pixels.any { it in colours })

        shown(5).findViewById<ImageView>(R.id.wifi_button).performClick()
        val started = AndroidSystem.app.getString(R.string.running_summary_started, "ftp://127.0.0.1:2122/")
        assertTrue(AndroidSystem.waitFor { FsService.isRunning() && shown(5).findViewById<TextView>(R.id.status_text).text == started })
        assertFalse(TileProviderService.getTileData(5)!!.isLoading)

        shown(5).findViewById<ImageView>(R.id.wifi_button).performClick()
        assertTrue(AndroidSystem.waitFor { !FsService.isRunning() })
        tile.onTileBlur(5)
    }
}
