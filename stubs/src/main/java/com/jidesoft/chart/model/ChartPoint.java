// Stand-in for the JIDE charts ChartPoint (not served by Maven Central): a point of two doubles.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public class ChartPoint implements Chartable {
    private final Positionable x;
    private final Positionable y;

    public ChartPoint(double x, double y) {
        this.x = new Pos(x);
        this.y = new Pos(y);
    }

    @Override public Positionable getX() {
        return x;
    }

    @Override public Positionable getY() {
        return y;
    }

    @Override public String toString() {
        return "(" + x.position() + ", " + y.position() + ")";
    }

    /** One coordinate. */
    private static final class Pos implements Positionable {
        private final double v;

        Pos(double v) {
            this.v = v;
        }

        @Override public double position() {
            return v;
        }

        @Override public int compareTo(Positionable o) {
            return Double.compare(v, o.position());
        }
    }
}
