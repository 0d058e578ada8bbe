/*
 * Measures how external storage is split between audio, images, video, other files and free space,
 * and delivers the result as a stacked bar chart view; it also offers a helper that crops black
 * borders off a bitmap. Load is an AsyncTask whose constructor applies chart-wide styling. Its
 * doInBackground walks the whole external storage tree and builds the percentage dataset and the
 * per-series colours. Its onPostExecute then hands that renderer and dataset to ChartFactory on
 * the main thread and passes the resulting view to the StorageLoadedListener. The renderer and
 * series fields carry state from the background step to the main-thread step.
 */
package com.lantetor.navexplorer.tasks

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Environment
import android.os.Process
import android.view.View
import com.lantetor.navexplorer.R
import com.lantetor.navexplorer.charts.ChartFactory
import com.lantetor.navexplorerlibrary.App
import com.lantetor.navexplorerlibrary.NavFiles
import java.io.File
import java.text.DecimalFormat
import org.achartengine.chart.BarChart
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.model.XYSeries
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.DirectoryFileFilter
import org.apache.commons.io.filefilter.RegexFileFilter

class StatsTask {

    companion object {

        /**
         * Finds the smallest rectangle holding every pixel that is not exactly Color.BLACK by
         * scanning inward from each edge, and returns that region as a new bitmap. Pixels are
         * copied once into a row-major array where pixel (x, y) sits at width * y + x, so in a
         * 10-pixel-wide bitmap (3, 2) is index 23. A transparent pixel differs from Color.BLACK
         * and so counts as content. If every pixel is black, no scan finds content and the bounds
         * stay at the full image.
         */
        fun trim(source: Bitmap): Bitmap {

            var smallX = 0
            var largeX = source.width - 1
            var smallY = 0
            var largeY = source.height - 1

            val pixels = IntArray(source.width * source.height)
            source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)

            loop@ for (i in 0 until source.width) {
                for (j in 0 until source.height) {
                    if (pixels[source.width * j + i] != Color.BLACK) {
                        smallX = i
                        break@loop
                    }
                }
            }
            // Each later scan starts from the bounds already found, skipping columns and rows
            // known to lie outside the content.
            loop@ for (j in 0 until source.height) {
                for (i in smallX until source.width) {
                    if (pixels[source.width * j + i] != Color.BLACK) {
                        smallY = j
                        break@loop
                    }
                }
            }
            loop@ for (i in source.width - 1 downTo smallX) {
                for (j in source.height - 1 downTo smallY) {
                    if (pixels[source.width * j + i] != Color.BLACK) {
                        largeX = i
                        break@loop
                    }
                }
            }
            loop@ for (j in source.height - 1 downTo smallY) {
                for (i in source.width - 1 downTo smallX) {
                    if (pixels[source.width * j + i] != Color.BLACK) {
                        largeY = j
                        break@loop
                    }
                }
            }
            // largeX and largeY are the last content column and row. With content in columns 2..6
            // and rows 3..7, the crop is 5x5 starting at (2, 3).
            return Bitmap.createBitmap(source, smallX, smallY, largeX - smallX + 1, largeY - smallY + 1)
        }

        /**
         * Receives the finished chart view from onPostExecute, on the main thread.
         */
        interface StorageLoadedListener {
            fun onLoaded(chartView : View)
        }

        /**
         * series stays null until doInBackground has run; the percentage fields are filled by
         * getSeries on the worker thread.
         */
        class Load(private val storageLoadedListener : StorageLoadedListener) : AsyncTask<Void, Void, Void>() {

            private var audioPercentage : Float = 0f
            private var imagePercentage : Float = 0f
            private var videoPercentage : Float = 0f
            private var otherPercentage : Float = 0f
            private var availablePercentage : Float = 0f

            private val renderer : XYMultipleSeriesRenderer = XYMultipleSeriesRenderer()
            private var series : XYMultipleSeriesDataset? = null

            init {
                renderer.isDisplayValues = true
                renderer.isClickEnabled = false
                renderer.setFitLegend(true)
                renderer.isAntialiasing = true
                renderer.isInScroll = false
                // getDimension returns the size already converted to pixels.
                renderer.labelsTextSize = App.appContext.resources.getDimension(R.dimen.graph_font_size)
                renderer.setShowLegend(true)
                renderer.addXTextLabel(0.0, "Audio")
                renderer.setShowLabels(false, true)
                renderer.setLegendTextSize(App.appContext.resources.getDimension(R.dimen.graph_font_size))
                renderer.legendHeight = 200
                renderer.orientation = XYMultipleSeriesRenderer.Orientation.VERTICAL
                renderer.isShowAxes = false
                renderer.setBarWidth(50f)
            }

            override fun doInBackground(vararg params: Void?): Void? {

                // Raises this worker thread's priority above the default.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)

                series = getSeries()

                // One renderer per series, added below in the same order as the dataset's series,
                // because the chart pairs the Nth renderer with the Nth series; reordering either
                // list gives a category the wrong colour.
                val audioRenderer = XYSeriesRenderer()
                audioRenderer.color = App.appContext.getColor(R.color.audio)
                // The quoted % is a literal, so a value of 33.0 shows as 33% instead of being
                // multiplied by 100 as a percent pattern.
                audioRenderer.chartValuesFormat = DecimalFormat("0'%'")

                val imageRenderer = XYSeriesRenderer()
                imageRenderer.color = App.appContext.getColor(R.color.image)
                imageRenderer.chartValuesFormat = DecimalFormat("0'%'")

                val videoRenderer = XYSeriesRenderer()
                videoRenderer.color = App.appContext.getColor(R.color.video)
                videoRenderer.chartValuesFormat = DecimalFormat("0'%'")

                val otherRenderer = XYSeriesRenderer()
                otherRenderer.color = App.appContext.getColor(R.color.other)
                otherRenderer.chartValuesFormat = DecimalFormat("0'%'")

                val availableRenderer = XYSeriesRenderer()
                availableRenderer.color = App.appContext.getColor(R.color.available)
                availableRenderer.chartValuesFormat = DecimalFormat("0'%'")

                renderer.addSeriesRenderer(audioRenderer)
                renderer.addSeriesRenderer(imageRenderer)
                renderer.addSeriesRenderer(videoRenderer)
                renderer.addSeriesRenderer(otherRenderer)
                renderer.addSeriesRenderer(availableRenderer)

                // The single bar sits at x = 0.75 inside this 0..1 range, and the y range matches
                // the 0..100 percentages.
                renderer.xAxisMin = 0.0
                renderer.xAxisMax = 1.0

                renderer.yAxisMin = 0.0
                renderer.yAxisMax = 100.0

                return null
            }

            override fun onPostExecute(result : Void?) {
                super.onPostExecute(result)
                // HEAPED draws each series on top of the previous one, so the five shares form one
                // bar.
                val barChartView = ChartFactory.getBarChartView(App.appContext, series, renderer, BarChart.Type.HEAPED)
                storageLoadedListener.onLoaded(barChartView)
            }

            private fun getSeries() : XYMultipleSeriesDataset {
                // usableSpace is the number of bytes this app can still write, which becomes the
                // free share.
                val available : Long = Environment.getExternalStorageDirectory().usableSpace
                val fileList = arrayListOf<File>()
                try {
                    // Recurses into every subdirectory and keeps every name the pattern matches;
                    // if an IllegalArgumentException is thrown, the list stays empty and the chart
                    // shows free space only.
                    fileList.addAll(FileUtils.listFiles(Environment.getExternalStorageDirectory(),
                            RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY))
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
                var audio : Long = 0
                var image : Long = 0
                var video : Long = 0
                var other : Long = 0

                // Sum file sizes by the view type NavFiles reports for each file
                for (file in fileList) {
                    if (!file.isDirectory) {
                        // Folders and package archives are not counted in any category.
                        when (NavFiles.getViewTypeFromFile(file))
                        {
                            // A view type other than these four adds nothing, so such files count
                            // toward neither a category nor the total.
                            NavFiles.VIEW_TYPE_FILE -> other += file.length()
                            NavFiles.VIEW_TYPE_AUDIO -> audio += file.length()
                            NavFiles.VIEW_TYPE_VIDEO -> video += file.length()
                            NavFiles.VIEW_TYPE_IMAGE -> image += file.length()
                        }
                    }
                }

                val dataset = XYMultipleSeriesDataset()

                // The total is counted file bytes plus free bytes, not the volume size, so the
                // five shares add up to 1. If it is 0, every division gives NaN, and each bar
                // value below becomes 0.
                val total = audio + image + video + other + available

                audioPercentage = audio / total.toFloat()
                imagePercentage = image / total.toFloat()
                videoPercentage = video / total.toFloat()
                otherPercentage = other / total.toFloat()
                availablePercentage = available / total.toFloat()

                val audioStorageSeries = XYSeries(App.appContext.getString(R.string.audio))
                // Shares are truncated, not rounded: 0.337 becomes 33.0, so the shown percentages
                // can add up to less than 100.
                audioStorageSeries.add(0.75, (audioPercentage * 100).toInt().toDouble())
                audioStorageSeries.title = App.appContext.getString(R.string.audio)

                val imageStorageSeries = XYSeries(App.appContext.getString(R.string.image))
                imageStorageSeries.add(0.75, (imagePercentage * 100).toInt().toDouble())
                imageStorageSeries.title = App.appContext.getString(R.string.image)

                val videoStorageSeries = XYSeries(App.appContext.getString(R.string.video))
                videoStorageSeries.add(0.75, (videoPercentage * 100).toInt().toDouble())
                videoStorageSeries.title = App.appContext.getString(R.string.video)

                val otherStorageSeries = XYSeries(App.appContext.getString(R.string.other))
                otherStorageSeries.add(0.75, (otherPercentage * 100).toInt().toDouble())
                otherStorageSeries.title = App.appContext.getString(R.string.other)

                val availableStorageSeries = XYSeries(App.appContext.getString(R.string.free))
                availableStorageSeries.add(0.75, (availablePercentage * 100).toInt().toDouble())
                availableStorageSeries.title = App.appContext.getString(R.string.free)

                // This order must match the renderer order in doInBackground.
                dataset.addSeries(audioStorageSeries)
                dataset.addSeries(imageStorageSeries)
                dataset.addSeries(videoStorageSeries)
                dataset.addSeries(otherStorageSeries)
                dataset.addSeries(availableStorageSeries)

                return dataset
            }
        }
    }
}
