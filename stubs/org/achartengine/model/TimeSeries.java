// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;

/** A list of (time in ms, value) points, kept in time order. */
public class TimeSeries {
    private final ArrayList<double[]> points = new ArrayList<>();

    /**
     * The title is ignored here, while achartengine's TimeSeries keeps it as the series title.
     */
    public TimeSeries(String title) {
    }

    /** Adds a point at the given time; points stay sorted by time (equal times keep insertion order). */
    public void add(Date x, double y) {
        double t = x.getTime();
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > t) i--;
        points.add(i, new double[] {t, y});
    }

    /** Number of points. */
    public int getItemCount() {
        return points.size();
    }

    // Read access for the chart view.
    public double getX(int index) { return points.get(index)[0]; }
    public double getY(int index) { return points.get(index)[1]; }
}
