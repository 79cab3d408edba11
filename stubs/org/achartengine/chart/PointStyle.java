// Small stand-in for achartengine written for this project, drawing the charts StatsActivity asks for.
package org.achartengine.chart;

/** How the data points of a series are marked. */
public enum PointStyle {
    /** A small filled (or outlined) diamond on each point. */
    DIAMOND,
    /** A dot on each point. */
    POINT
}
