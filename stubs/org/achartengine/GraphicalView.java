/*
 * Stand-in for achartengine (org.achartengine, not served), a chart renderer: a View that draws its
 * chart into the bounds of the canvas it is given. Only the members this project calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import org.achartengine.chart.BarChart;

public class GraphicalView extends View {
    private final BarChart chart;

    public GraphicalView(Context context, BarChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        chart.draw(canvas, bounds.width(), bounds.height());
    }
}
