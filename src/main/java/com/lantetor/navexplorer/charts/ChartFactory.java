/*
 * Wraps a bar chart built from the given dataset, renderer and bar type in a GraphicalView, the
 * view that draws the chart on screen.
 */
package com.lantetor.navexplorer.charts;

import android.content.Context;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds the storage chart's view through the chart renderer.
 */
public class ChartFactory {
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // Each call builds a new chart and view; nothing is kept between calls.
        return new GraphicalView(context, new BarChart(dataset, renderer, type));
    }
}
