// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine.model;

import java.util.ArrayList;

/** The series one chart shows; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
    private final ArrayList<TimeSeries> series = new ArrayList<>();

    public void addSeries(TimeSeries s) {
        series.add(s);
    }

    // Read access for the chart view.
    public int getSeriesCount() { return series.size(); }
    public TimeSeries getSeriesAt(int index) { return series.get(index); }
}
