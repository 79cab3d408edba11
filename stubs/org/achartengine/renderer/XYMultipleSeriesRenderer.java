// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import java.util.ArrayList;

/** Look of the whole chart: axis ranges, labels, background, and one renderer per series. */
public class XYMultipleSeriesRenderer {
    private boolean showLegend = true;
    private float labelsTextSize = 10f;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private float yLabelsPadding = 0f;
    private float yLabelsVerticalPadding = 0f;
    private boolean zoomX = true, zoomY = true, panX = true, panY = true;
    private double[] limits = null;
    // NaN = not set: the chart then uses the data's own min/max.
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackground = false;
    private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();

    /** Show a legend (this stand-in never draws one). */
    public void setShowLegend(boolean show) { showLegend = show; }
    /** Labels text size in px. */
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    /** Labels text size in px. */
    public float getLabelsTextSize() { return labelsTextSize; }
    /** Horizontal alignment of the y labels. */
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    /** Gap between the y labels and the plot's left edge; negative puts the labels inside the plot. */
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    /** Vertical offset of the y labels: the baseline sits this far above the tick; negative moves them down. */
    public void setYLabelsVerticalPadding(float padding) { yLabelsVerticalPadding = padding; }
    /** Zoom on x/y (stored only: the view is static). */
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    /** Pan on x/y (stored only: the view is static). */
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    /** Pan/zoom limits (stored only). */
    public void setPanLimits(double[] l) { limits = l == null ? null : l.clone(); }
    /** X axis max (ms). */
    public void setXAxisMax(double v) { xMax = v; }
    /** X axis min (ms). */
    public void setXAxisMin(double v) { xMin = v; }
    /** Y axis max. */
    public void setYAxisMax(double v) { yMax = v; }
    /** Y axis min. */
    public void setYAxisMin(double v) { yMin = v; }
    /** Background colour. */
    public void setBackgroundColor(int color) { backgroundColor = color; }
    /** Whether the background colour is painted. */
    public void setApplyBackgroundColor(boolean apply) { applyBackground = apply; }

    public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }

    // Read access for the chart view.
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public float getYLabelsVerticalPadding() { return yLabelsVerticalPadding; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }
    public int getBackgroundColor() { return backgroundColor; }
    public boolean isApplyBackgroundColor() { return applyBackground; }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
}
