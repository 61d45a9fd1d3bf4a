// Stand-in for the JIDE charts Axis (not served by Maven Central): a range, its colour and the ticks placed on it.
package com.jidesoft.chart.axis;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.awt.Color;

public class Axis {
    private Range<?> range;
    private TickCalculator tickCalc;
    private Color axisColor = Color.GRAY;

    public Axis(double min, double max) {
        this(new NumericRange(min, max));
    }

    public Axis(Range<?> range) {
        this.range = range;
    }

    public Range<?> getRange() {
        return range;
    }

    public void setRange(Range<?> r) {
        range = r;
    }

    public void setRange(double min, double max) {
        range = new NumericRange(min, max);
    }

    public void setTickCalculator(TickCalculator<?> c) {
        tickCalc = c;
    }

    public TickCalculator<?> getTickCalculator() {
        return tickCalc;
    }

    public Color getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(Color c) {
        axisColor = c;
    }

    /** @return Ticks from the calculator, else five even ticks labelled by {@link #label(double)}. */
    @SuppressWarnings("unchecked")
    public Tick[] getTicks() {
        if (tickCalc != null)
            return tickCalc.calculateTicks(range);

        Tick[] res = new Tick[5];
        double min = range.minimum(), step = range.size() / 4;

        for (int i = 0; i < res.length; i++)
            res[i] = new Tick(min + i * step, label(min + i * step));

        return res;
    }

    protected String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long)v) : String.format("%.2f", v);
    }
}
