/* Part of the chart renderer stand-in (see GraphicalView): how one series is drawn. */
package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private NumberFormat chartValuesFormat = NumberFormat.getNumberInstance();

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        this.chartValuesFormat = format;
    }
}
