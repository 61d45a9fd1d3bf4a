// Stand-in for the JIDE charts Tick (not served by Maven Central): a labelled position on an axis.
package com.jidesoft.chart.axis;

public class Tick {
    private final double position;
    private final String label;

    public Tick(double position, String label) {
        this.position = position;
        this.label = label;
    }

    public double getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }
}
