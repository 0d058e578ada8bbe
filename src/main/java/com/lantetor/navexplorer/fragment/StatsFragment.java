/*
 * Shows how storage space splits between audio, image, video, other files and free space, drawn as
 * one stacked bar. onCreateView starts LoadStorageTask on the thread pool. Its background step
 * walks the whole external storage tree, sums file sizes by type and builds the chart dataset and
 * renderer. Its main-thread step adds the chart to the layout and hides the progress view. The
 * task reaches the fragment only through a weak reference, so a fragment that is gone by then is
 * skipped.
 */
package com.lantetor.navexplorer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.lantetor.navexplorer.R;
import com.lantetor.navexplorer.charts.ChartFactory;
import com.lantetor.navexplorer.util.DimenHelper;
import com.lantetor.navexplorerlibrary.App;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class StatsFragment extends Fragment {

    private View progress;
    private FrameLayout chartLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        chartLayout = rootView.findViewById(R.id.chart);
        progress = rootView.findViewById(R.id.progress);

        // The thread pool executor lets this scan run beside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        new LoadStorageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, StatsFragment.this);
        setFunctions();

        return rootView;
    }

    private void setFunctions() {
    }

    private static class LoadStorageTask extends AsyncTask<StatsFragment, Void, Void> {

        /**
         * Weak so a long scan does not keep a closed fragment alive; onPostExecute checks it for
         * null before touching views.
         */
        private WeakReference<StatsFragment> statsFragmentWeakReference;
        XYMultipleSeriesDataset series;
        XYMultipleSeriesRenderer renderer;

        /**
         * Each is a share of the total from 0 to 1, set by getSeries; the series store them as
         * whole percentages.
         */
        float audioPercentage = 0, imagePercentage = 0, videoPercentage = 0, otherPercentage = 0, availablePercentage = 0;

        @Override
        protected Void doInBackground(StatsFragment... statsFragments) {
            // Raises the priority of the pool thread that runs the scan and the chart setup.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            statsFragmentWeakReference = new WeakReference<>(statsFragments[0]);
            series = getSeries();
            renderer = new XYMultipleSeriesRenderer();
            renderer.setDisplayValues(true);
            renderer.setClickEnabled(false);
            renderer.setFitLegend(true);
            renderer.setAntialiasing(true);
            renderer.setInScroll(false);
            renderer.setLabelsTextSize(App.getAppContext().getResources().getDimension(R.dimen.graph_font_size));
            renderer.setShowLegend(true);
            renderer.addXTextLabel(0, "Audio");
            renderer.setShowLabels(false, true);
            renderer.setLegendTextSize(App.getAppContext().getResources().getDimension(R.dimen.graph_font_size));
            renderer.setLegendHeight(200);
            renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);
            renderer.setShowAxes(false);
            renderer.setBarWidth(50);

            XYSeriesRenderer audioRenderer = new XYSeriesRenderer();
            audioRenderer.setColor(App.getAppContext().getColor(R.color.audio));
            // The pattern prints the value as a whole number followed by a literal percent sign,
            // so 23.0 shows as "23%".
            audioRenderer.setChartValuesFormat(new DecimalFormat("0'%'"));

            XYSeriesRenderer imageRenderer = new XYSeriesRenderer();
            imageRenderer.setColor(App.getAppContext().getColor(R.color.image));
            imageRenderer.setChartValuesFormat(new DecimalFormat("0'%'"));

            XYSeriesRenderer videoRenderer = new XYSeriesRenderer();
            videoRenderer.setColor(App.getAppContext().getColor(R.color.video));
            videoRenderer.setChartValuesFormat(new DecimalFormat("0'%'"));

            XYSeriesRenderer otherRenderer = new XYSeriesRenderer();
            otherRenderer.setColor(App.getAppContext().getColor(R.color.other));
            otherRenderer.setChartValuesFormat(new DecimalFormat("0'%'"));

            XYSeriesRenderer availableRenderer = new XYSeriesRenderer();
            availableRenderer.setColor(App.getAppContext().getColor(R.color.available));
            availableRenderer.setChartValuesFormat(new DecimalFormat("0'%'"));

            // Renderers are added in the same order as the series in getSeries, so the n-th color
            // goes to the n-th series: audio, image, video, other, free.
            renderer.addSeriesRenderer(audioRenderer);
            renderer.addSeriesRenderer(imageRenderer);
            renderer.addSeriesRenderer(videoRenderer);
            renderer.addSeriesRenderer(otherRenderer);
            renderer.addSeriesRenderer(availableRenderer);
            // The y range of 0 to 100 fits the percentage values, so a full stack reaches the top;
            // the x range of 0 to 1 holds the single column at 0.75.
            renderer.setXAxisMin(0);
            renderer.setXAxisMax(1);
            renderer.setYAxisMin(0);
            renderer.setYAxisMax(100);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            StatsFragment statsFragment = statsFragmentWeakReference.get();
            if (statsFragment != null) {
                GraphicalView graphicalView =
                        ChartFactory.getBarChartView(App.getAppContext(), series, renderer, BarChart.Type.HEAPED);
                // The chart is square at three quarters of the size DimenHelper reports; for 400
                // that gives 300 by 300.
                int dim = (int) (DimenHelper.GetScreenSize(App.getAppContext()) * .75f);
                graphicalView.setLayoutParams(new FrameLayout.LayoutParams(dim, dim));
                // Returning true consumes every touch, so the chart cannot be panned or zoomed.
                graphicalView.setOnTouchListener((view, event) -> true);
                statsFragment.chartLayout.addView(graphicalView);

                statsFragment.progress.setVisibility(View.GONE);
            }
        }

        /**
         * Free space is the usable space of external storage; file sizes are summed over the whole
         * tree below it.
         */
        private XYMultipleSeriesDataset getSeries() {
            long audio = 0, images = 0, videos = 0, other = 0, available = Environment.getExternalStorageDirectory().getUsableSpace();

            // The regex matches any name, and DirectoryFileFilter.DIRECTORY makes the listing
            // descend into every subdirectory, so every file in storage is visited.
            for (File file : FileUtils.listFiles(Environment.getExternalStorageDirectory(),
                    new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY)) {
                if (!file.isDirectory()) {
                    // Only the four view types below are counted; a file of any other type adds to
                    // no total, so the shares cover these four plus free space.
                    switch (NavFiles.getViewTypeFromFile(file)) {
                        case NavFiles.VIEW_TYPE_FILE:
                            other += file.length();
                            break;
                        case NavFiles.VIEW_TYPE_AUDIO:
                            audio += file.length();
                            break;
                        case NavFiles.VIEW_TYPE_VIDEO:
                            videos += file.length();
                            break;
                        case NavFiles.VIEW_TYPE_IMAGE:
                            images += file.length();
                            break;
                        default:
                            break;
                    }
                }
            }

            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

            // The float sum makes the divisions below float divisions. For example, audio 2,
            // images 1, videos 1, other 2 and free 4 GB give a total of 10 and shares of 0.2, 0.1,
            // 0.1, 0.2 and 0.4.
            float combinedSize = audio + images + videos + other + available;

            audioPercentage = audio / combinedSize;
            imagePercentage = images / combinedSize;
            videoPercentage = videos / combinedSize;
            otherPercentage = other / combinedSize;
            availablePercentage = (float) available / combinedSize;

            XYSeries audioSeries = new XYSeries(App.getAppContext().getString(R.string.audio));
            // The share is truncated, not rounded, to a whole percent: 0.237 becomes 23, so the
            // stacked total can fall a little short of 100.
            audioSeries.add(.75f, (int) (audioPercentage * 100));
            audioSeries.setTitle(App.getAppContext().getString(R.string.audio));

            XYSeries imageSeries = new XYSeries(App.getAppContext().getString(R.string.image));
            imageSeries.add(.75f, (int) (imagePercentage * 100));
            imageSeries.setTitle(App.getAppContext().getString(R.string.image));

            XYSeries videoSeries = new XYSeries(App.getAppContext().getString(R.string.video));
            videoSeries.add(.75f, (int) (videoPercentage * 100));
            videoSeries.setTitle(App.getAppContext().getString(R.string.video));

            XYSeries otherSeries = new XYSeries(App.getAppContext().getString(R.string.other));
            otherSeries.add(.75f, (int) (otherPercentage * 100));
            otherSeries.setTitle(App.getAppContext().getString(R.string.other));

            XYSeries availableSeries = new XYSeries(App.getAppContext().getString(R.string.free));
            availableSeries.add(.75f, (int) (availablePercentage * 100));
            availableSeries.setTitle(App.getAppContext().getString(R.string.free));

            dataset.addSeries(audioSeries);
            dataset.addSeries(imageSeries);
            dataset.addSeries(videoSeries);
            dataset.addSeries(otherSeries);
            dataset.addSeries(availableSeries);

            return dataset;
        }
    }
}
