/*
 * Resizes the font so the whole text fits on one line inside the padded width, capped by the
 * padded height. Measuring, a width change and a text change all rerun fitTextSize, which tries
 * sizes on a private Paint copied from the view's paint and then applies the result in pixels.
 */
package com.obneza.pomochallenge;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {
    private Paint textPaint;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        textPaint = new Paint();
        textPaint.set(getPaint());
    }

    /**
     * Binary search between lo and hi in pixels: after each step the text measured at hi reaches
     * the target width and at lo stays below it, apart from the starting bounds. Example: density
     * 2 gives hi about 182 and lo 4, and a padded height of 100 caps the result at 80.
     */
    private void fitTextSize(String text, int width, int height) {

        // Before layout the width is 0, so calls from onTextChanged return here without resizing.
        if (width <= 0) return;

        int targetWidth = width - getPaddingLeft() - getPaddingRight();
        int targetHeight = height - getPaddingBottom() - getPaddingTop();
        float density = getResources().getDisplayMetrics().density;
        float hi = 85 * (float)Math.pow(density, 1.1);
        float lo = 2 * density;

        textPaint.set(getPaint());

        // binary search for the largest text size that still fits the width
        while ((hi - lo) > 0.5f) {
            float size = (hi+lo)/2;
            textPaint.setTextSize(size);
            if (textPaint.measureText(text) >= targetWidth)
                hi = size; // too big
            else
                lo = size; // too small
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(lo, (int) (targetHeight * .8f)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The full width offered by the parent spec is used, together with the height that super
        // just measured.
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = getMeasuredHeight();
        fitTextSize(getText().toString(), parentWidth, parentHeight);
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) fitTextSize(getText().toString(), w, h);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        fitTextSize(text.toString(), getWidth(), getHeight());
    }
}
