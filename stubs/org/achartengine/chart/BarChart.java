/*
 * Part of the chart renderer stand-in (see GraphicalView): each series' values as bars in its
 * renderer's colour, scaled to the renderer's axis range, stacked for HEAPED, with the values in
 * the renderer's format and the X text labels.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.HashMap;
import java.util.Map;

public class BarChart {
    public enum Type {
        DEFAULT, STACKED, HEAPED
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    public void draw(Canvas canvas, int width, int height) {
        double xSpan = renderer.getXAxisMax() - renderer.getXAxisMin();
        double ySpan = renderer.getYAxisMax() - renderer.getYAxisMin();
        Paint paint = new Paint();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        Map<Double, Double> tops = new HashMap<>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                double x = series.getX(j);
                // DEFAULT and STACKED both draw each series' bar centred on its x, overlapping,
                // where achartengine draws DEFAULT bars of several series side by side.
                double base = type == Type.HEAPED && tops.containsKey(x) ? tops.get(x) : renderer.getYAxisMin();
                double top = type == Type.HEAPED ? base + series.getY(j) : series.getY(j);
                tops.put(x, top);
                float centre = (float) ((x - renderer.getXAxisMin()) / xSpan * width);
                float bottomY = (float) (height - (base - renderer.getYAxisMin()) / ySpan * height);
                float topY = (float) (height - (top - renderer.getYAxisMin()) / ySpan * height);
                paint.setColor(seriesRenderer.getColor());
                canvas.drawRect(centre - renderer.getBarWidth() / 2, topY, centre + renderer.getBarWidth() / 2, bottomY, paint);
                if (renderer.isDisplayValues()) {
                    paint.setColor(Color.WHITE);
                    // Values are written in white inside the bar, where achartengine writes them
                    // just above its top.
                    canvas.drawText(seriesRenderer.getChartValuesFormat().format(series.getY(j)), centre, (topY + bottomY + paint.getTextSize()) / 2, paint);
                }
            }
        }
        paint.setColor(Color.LTGRAY);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), (float) ((label.getKey() - renderer.getXAxisMin()) / xSpan * width), height - 2, paint);
        }
    }
}
