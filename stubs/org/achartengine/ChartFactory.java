// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine;

import android.content.Context;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds chart views. */
public class ChartFactory {
    private ChartFactory() {}

    /** A line chart over time; x labels use the SimpleDateFormat pattern (e.g. "MM/dd"). */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        // Unlike achartengine, nothing checks that the dataset and renderer match in series count.
        return new GraphicalView(context, dataset, renderer, format);
    }
}
