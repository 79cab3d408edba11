// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A static time chart: background, one polyline per series (with point markers and optional area
 * fill below it), date labels along x and value labels along y. No legend, no zoom, no pan.
 */
public class GraphicalView extends View {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat dateFormat;
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * The public class takes a context and a chart object; this one takes the dataset, renderer
     * and date format and draws them itself.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        SimpleDateFormat f;
        try {
            f = new SimpleDateFormat(format == null ? "MM/dd" : format, Locale.getDefault());
        } catch (IllegalArgumentException e) {
            f = new SimpleDateFormat("MM/dd", Locale.getDefault());
        }
        this.dateFormat = f;
        this.density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        // Line width is fixed at 2dp, and the series renderer's own line width is not read, unlike
        // achartengine.
        linePaint.setStrokeWidth(2f * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        // Axis and label colours are fixed grays, ignoring the renderer's axes and label colours.
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(Math.max(1f, density));
        textPaint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parents that wrap their content (or scroll) get a chart 240dp high; fixed sizes win.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize((int) (240 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /** {xMin, xMax, yMin, yMax}: the renderer's bounds, or the data's where a bound is unset. */
    double[] computeRanges() {
        double dxMin = Double.POSITIVE_INFINITY, dxMax = Double.NEGATIVE_INFINITY;
        double dyMin = Double.POSITIVE_INFINITY, dyMax = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries ts = dataset.getSeriesAt(s);
            for (int i = 0; i < ts.getItemCount(); i++) {
                dxMin = Math.min(dxMin, ts.getX(i));
                dxMax = Math.max(dxMax, ts.getX(i));
                dyMin = Math.min(dyMin, ts.getY(i));
                dyMax = Math.max(dyMax, ts.getY(i));
            }
        }
        double xMin = pick(renderer.getXAxisMin(), dxMin, 0);
        double xMax = pick(renderer.getXAxisMax(), dxMax, xMin + DAY_MS);
        double yMin = pick(renderer.getYAxisMin(), dyMin, 0);
        double yMax = pick(renderer.getYAxisMax(), dyMax, yMin + 1);
        if (!(xMax > xMin)) xMax = xMin + DAY_MS;
        if (!(yMax > yMin)) yMax = yMin + 1;
        return new double[] {xMin, xMax, yMin, yMax};
    }

    private static double pick(double set, double data, double fallback) {
        if (!Double.isNaN(set)) return set;
        return Double.isInfinite(data) ? fallback : data;
    }

    /** Roughly `count` round tick values (steps of 1, 2 or 5 times a power of ten) within [min, max]. */
    static double[] yTicks(double min, double max, int count) {
        double raw = (max - min) / count;
        if (!(raw > 0) || Double.isInfinite(raw)) return new double[0];
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / mag;
        double step = (n < 1.5 ? 1 : n < 3 ? 2 : n < 7 ? 5 : 10) * mag;
        ArrayList<Double> out = new ArrayList<>();
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
            out.add(Math.abs(v) < step * 1e-9 ? 0 : v);
        }
        double[] r = new double[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    static String formatValue(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-6) return String.valueOf((long) Math.rint(v));
        return String.format(Locale.getDefault(), "%.1f", v);
    }

    /** Label times: whole local days when the span is two days or more, else evenly spaced. */
    static long[] xTicks(double min, double max, int count) {
        ArrayList<Long> out = new ArrayList<>();
        double span = max - min;
        if (span >= 2 * DAY_MS) {
            int stepDays = (int) Math.max(1, Math.ceil(span / DAY_MS / count));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis((long) Math.ceil(min));
            if (c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0
                    || c.get(Calendar.SECOND) != 0 || c.get(Calendar.MILLISECOND) != 0) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            while (c.getTimeInMillis() <= max) {
                out.add(c.getTimeInMillis());
                c.add(Calendar.DAY_OF_MONTH, stepDays);
            }
        } else {
            for (int i = 0; i <= count; i++) out.add((long) (min + span * i / count));
        }
        long[] r = new long[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        if (renderer.isApplyBackgroundColor()) canvas.drawColor(renderer.getBackgroundColor());

        float ts = renderer.getLabelsTextSize();
        textPaint.setTextSize(ts);
        double[] r = computeRanges();
        double xMin = r[0], xMax = r[1], yMin = r[2], yMax = r[3];

        // Y labels decide the left margin: only the part that sticks out left of the plot needs room.
        double[] yt = yTicks(yMin, yMax, 4);
        float maxW = 0;
        for (double v : yt) maxW = Math.max(maxW, textPaint.measureText(formatValue(v)));
        Paint.Align align = renderer.getYLabelsAlign();
        float pad = renderer.getYLabelsPadding();
        float outside = pad + (align == Paint.Align.RIGHT ? maxW : align == Paint.Align.CENTER ? maxW / 2 : 0);
        // Margins come from padding and text size only; the renderer's margins are not used.
        float left = getPaddingLeft() + Math.max(ts / 2, outside + ts / 4);
        float top = getPaddingTop() + ts;
        float right = width - getPaddingRight() - ts;
        float bottom = height - getPaddingBottom() - ts * 2;
        if (right <= left || bottom <= top) return;
        float pw = right - left, ph = bottom - top;

        // Series: area fills and lines clipped to the plot, point markers a little beyond it.
        float mark = 3.5f * density;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            int n = series.getItemCount();
            if (n == 0) continue;
            XYSeriesRenderer sr = s < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
            float[] px = new float[n], py = new float[n];
            for (int i = 0; i < n; i++) {
                px[i] = (float) (left + (series.getX(i) - xMin) / (xMax - xMin) * pw);
                py[i] = (float) (bottom - (series.getY(i) - yMin) / (yMax - yMin) * ph);
            }
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            // Every fill is drawn this way whatever its type, while achartengine picks the area by
            // fill type.
            for (int f = 0; f < sr.getFillCount(); f++) {
                // BOUNDS_ALL: everything between the line and the bottom of the plot.
                path.reset();
                path.moveTo(px[0], bottom);
                for (int i = 0; i < n; i++) path.lineTo(px[i], py[i]);
                path.lineTo(px[n - 1], bottom);
                path.close();
                fillPaint.setColor(sr.getFillAt(f).getColor());
                canvas.drawPath(path, fillPaint);
            }
            if (n > 1) {
                path.reset();
                path.moveTo(px[0], py[0]);
                for (int i = 1; i < n; i++) path.lineTo(px[i], py[i]);
                linePaint.setColor(sr.getLineColor());
                canvas.drawPath(path, linePaint);
            }
            canvas.restore();

            PointStyle style = sr.getPointStyle();
            if (style == null) continue;
            canvas.save();
            canvas.clipRect(left - mark, top - mark, right + mark, bottom + mark);
            fillPaint.setColor(sr.getLineColor());
            fillPaint.setStyle(sr.isPointsFilled() ? Paint.Style.FILL : Paint.Style.STROKE);
            fillPaint.setStrokeWidth(density);
            for (int i = 0; i < n; i++) {
                // Only DIAMOND gets its own shape; achartengine's other styles, such as square,
                // triangle and X, all fall back to a small circle here.
                if (style == PointStyle.DIAMOND) {
                    path.reset();
                    path.moveTo(px[i], py[i] - mark);
                    path.lineTo(px[i] + mark, py[i]);
                    path.lineTo(px[i], py[i] + mark);
                    path.lineTo(px[i] - mark, py[i]);
                    path.close();
                    canvas.drawPath(path, fillPaint);
                } else {
                    canvas.drawCircle(px[i], py[i], 1.5f * density, fillPaint);
                }
            }
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        // Axes.
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);

        // Y labels: anchored `pad` left of the plot edge, baseline `vertical padding` above the tick.
        textPaint.setTextAlign(align);
        float vpad = renderer.getYLabelsVerticalPadding();
        for (double v : yt) {
            float y = (float) (bottom - (v - yMin) / (yMax - yMin) * ph);
            canvas.drawText(formatValue(v), left - pad, y - vpad, textPaint);
        }

        // X labels: dates centred under their tick, kept inside the view.
        int count = (int) Math.max(2, Math.min(8, pw / (ts * 4)));
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (long t : xTicks(xMin, xMax, count)) {
            float x = (float) (left + (t - xMin) / (xMax - xMin) * pw);
            canvas.drawLine(x, bottom, x, bottom + ts / 3, axisPaint);
            String label = dateFormat.format(new Date(t));
            float lw = textPaint.measureText(label);
            float lx = Math.max(0, Math.min(width - lw, x - lw / 2));
            canvas.drawText(label, lx, bottom + ts * 1.4f, textPaint);
        }
    }
}
