// Stand-in for the JIDE charts Chartable (not served by Maven Central): a point with X and Y positions.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public interface Chartable {
    Positionable getX();

    Positionable getY();
}
