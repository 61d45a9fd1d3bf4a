// Stand-in for the JIDE charts ChartType (not served by Maven Central): the kinds of chart the Visor asks for.
package com.jidesoft.chart;

public enum ChartType {
    XY
}
