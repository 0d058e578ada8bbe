package com.lantetor.navexplorer.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Implements a square frame layout.  The square is defined using the largest dimension
 * of the requested width and height.
 *
 */
public class SquareLayout extends FrameLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Takes the larger side, so a measured 300x200 becomes 300x300. Children keep their
        // first-pass measures and are not re-measured to the square.
        int size = width < height ? height : width;

        setMeasuredDimension(size, size);
    }
}
