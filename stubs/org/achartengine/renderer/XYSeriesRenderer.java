// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine.renderer;

import android.graphics.Color;
import java.util.ArrayList;
import org.achartengine.chart.PointStyle;

/** Look of one series: line colour, point style, point filling and area fills. */
public class XYSeriesRenderer {

    /** An area fill belonging to a series line. */
    public static class FillOutsideLine {
        /** Which area is filled; BOUNDS_ALL is the whole area between the line and the bottom of the plot. */
        public enum Type { BOUNDS_ALL }

        /**
         * This stub stores the type but offers no getter, and its Type enum has only BOUNDS_ALL.
         * achartengine's FillOutsideLine has getType() and further types such as BELOW and ABOVE.
         */
        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        // Read access for the chart view.
        public int getColor() { return color; }
    }

    private int color = Color.BLUE;
    private boolean fillPoints = false;
    /**
     * Null by default in this stub, while achartengine's XYSeriesRenderer starts with
     * PointStyle.POINT.
     */
    private PointStyle pointStyle = null;
    private final ArrayList<FillOutsideLine> fills = new ArrayList<>();

    /** Line (and point) colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Whether point markers are filled rather than outlined. */
    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public void setPointStyle(PointStyle style) {
        this.pointStyle = style;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    // Read access for the chart view.
    public int getLineColor() { return color; }
    public boolean isPointsFilled() { return fillPoints; }
    public PointStyle getPointStyle() { return pointStyle; }
    public int getFillCount() { return fills.size(); }
    public FillOutsideLine getFillAt(int index) { return fills.get(index); }
}
