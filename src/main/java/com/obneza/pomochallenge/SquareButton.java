/*
 * A button created from XML whose onMeasure reports the smaller of the two offered sizes for both
 * width and height.
 */
package com.obneza.pomochallenge;

import android.content.Context;
import android.util.AttributeSet;

// Button that is always measured square.

public class SquareButton extends androidx.appcompat.widget.AppCompatButton {
    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the spec sizes count, not their modes or the button's content: 120 by 80 measures
        // as 80 by 80.
        int size = (width <= height) ? width : height;
        setMeasuredDimension(size, size);
    }
}
