// Stand-in for the JIDE charts ChartModel (not served by Maven Central): a named, ordered list of points.
package com.jidesoft.chart.model;

public interface ChartModel extends Iterable<Chartable> {
    String getName();

    int getPointCount();

    Chartable getPoint(int i);
}
