// Stand-in for the JIDE charts TimeAxis (not served by Maven Central): an axis of epoch milliseconds shown as times.
package com.jidesoft.chart.axis;

import com.jidesoft.range.TimeRange;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeAxis extends Axis {
    public TimeAxis(TimeRange r) {
        super(r);
    }

    @Override protected String label(double v) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date((long)v));
    }
}
