// Stand-in for the JIDE charts TickCalculator (not served by Maven Central): places the ticks of an axis range.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.beans.PropertyChangeListener;

public interface TickCalculator<T> {
    Tick[] calculateTicks(Range<T> r);

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
