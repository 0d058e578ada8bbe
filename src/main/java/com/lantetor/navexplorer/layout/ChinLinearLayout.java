/*
 * A LinearLayout that records the bottom system-window inset each time window insets are
 * dispatched to it, and exposes it through getChinSize. The value stays zero until the first
 * dispatch and is overwritten on every later one.
 */
package com.lantetor.navexplorer.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class ChinLinearLayout extends LinearLayout {

    public ChinLinearLayout(Context context) {
        super(context);
    }

    public ChinLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChinLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getChinSize() {
        return chin;
    }

    private int chin;

    @SuppressLint("NewApi")
    public ChinLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The insets are returned unconsumed, so children of this layout still receive them.
        chin = insets.getSystemWindowInsetBottom();

        return insets;
    }

}
