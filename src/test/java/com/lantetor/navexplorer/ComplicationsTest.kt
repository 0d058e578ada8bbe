/*
 * Runs the watch's two image complication providers under Robolectric on a small round screen and
 * checks which picture each one answers by sampling its centre pixel. Test images are solid-colour
 * 8×8 PNGs under the external storage Pictures folder, so a colour read back tells which file a
 * provider used. The shuffle test answers a single update. The selection test must go in order:
 * provider first, then the picker activity, then the stored setting, then the tap action. Both the
 * picker's stored choice and the tap's refresh reach the same ComplicationManager the provider was
 * first given.
 */
package com.lantetor.navexplorer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Environment
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.navexplorer.activity.ImageSelectionActivity
import com.lantetor.navexplorer.provider.ImageShuffleComplicationProvider
import com.lantetor.navexplorer.provider.SelectImageComplicationProvider
import com.lantetor.navexplorer.util.SettingsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
class ComplicationsTest {
    /**
     * Writes an 8×8 PNG of one colour at Pictures/name and returns the file, creating the folder
     * first so the write has somewhere to land. Calling it again with the same name and colour
     * yields the same path, which the selection test uses for comparison.
     */
    private fun image(name: String, color: Int) = File(Environment.getExternalStorageDirectory(), "Pictures/$name").apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Takes the small image if there is one, else the large one. The icon must hold a bitmap, so a
     * resource placeholder fails the type check. For an 8×8 image the sampled point is (4, 4).
     */
    private fun ComplicationData.pixel() = (smallImage ?: largeImage).let {
        assertEquals(Icon.TYPE_BITMAP, it.type)
        it.bitmap.getPixel(it.bitmap.width / 2, it.bitmap.height / 2)
    }

    /**
     * With red.png the only picture in storage, whatever the shuffle provider chooses must come
     * back red.
     */
    @Test
    fun shuffleAnswersAnImageFromStorage() {
        image("red.png", android.graphics.Color.RED)
        val manager = ComplicationManager()
        Robolectric.buildService(ImageShuffleComplicationProvider::class.java).create().get()
            .onComplicationUpdate(7, ComplicationData.TYPE_LARGE_IMAGE, manager)
        assertEquals(android.graphics.Color.RED, manager.getComplicationData(7).pixel())
    }

    @Test
    fun aPickedImageIsStoredAnsweredAndATapUpdatesIt() {
        image("blue.png", android.graphics.Color.BLUE)
        val manager = ComplicationManager()
        val provider = Robolectric.buildService(SelectImageComplicationProvider::class.java).create().get()
        // Before anything is picked, complication 8 is answered with a resource icon rather than a
        // bitmap.
        provider.onComplicationUpdate(8, ComplicationData.TYPE_SMALL_IMAGE, manager)
        assertEquals(Icon.TYPE_RESOURCE, manager.getComplicationData(8).smallImage.type)

        // The complication id reaches the picker in the wearable config extra, so the choice is
        // stored for id 8.
        val picker = Robolectric.buildActivity(ImageSelectionActivity::class.java, Intent()
            .putExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 8)).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recycler)!!
        // The list is measured and laid out by hand at 454×454 so it has child rows to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 454, 454)
        // blue.png is the only image, so the first row is it. Clicking it must finish the picker,
        // store its absolute path for id 8 and push a blue image to the manager.
        list.getChildAt(0).performClick()
        assertTrue(picker.isFinishing)
        assertEquals(image("blue.png", android.graphics.Color.BLUE).absolutePath, SettingsUtil.getSelectImageComplication(8))
        assertEquals(android.graphics.Color.BLUE, manager.getComplicationData(8).pixel())

        // The stored path is changed behind the provider's back. The tap action is then sent and
        // the main looper drained so the posted update runs. The answer turning green shows that a
        // tap reads the current setting.
        SettingsUtil.SetImageComplication(image("green.png", android.graphics.Color.GREEN).absolutePath, 8)
        manager.getComplicationData(8).tapAction.send()
        ShadowLooper.idleMainLooper()
        assertEquals(android.graphics.Color.GREEN, manager.getComplicationData(8).pixel())
    }
}
