// Stand-in for the JIDE charts DefaultChartModel (not served by Maven Central): a named list of points that tells
// the charts showing it when it changes.
package com.jidesoft.chart.model;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultChartModel implements ChartModel {
    private final String name;
    private final List<Chartable> pnts = new ArrayList<>();
    private final List<Runnable> lsnrs = new CopyOnWriteArrayList<>();

    public DefaultChartModel(String name) {
        this.name = name;
    }

    @Override public String getName() {
        return name;
    }

    @Override public synchronized int getPointCount() {
        return pnts.size();
    }

    @Override public synchronized Chartable getPoint(int i) {
        return pnts.get(i);
    }

    public void addPoint(Chartable p) {
        synchronized (this) {
            pnts.add(p);
        }

        changed();
    }

    public void removePoint(int i) {
        synchronized (this) {
            pnts.remove(i);
        }

        changed();
    }

    public void clearPoints() {
        synchronized (this) {
            pnts.clear();
        }

        changed();
    }

    /** @return Range of the Y values, (0, 0) when there is no point. */
    public synchronized Range<Double> getYRange() {
        if (pnts.isEmpty())
            return new NumericRange(0, 0);

        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;

        for (Chartable p : pnts) {
            min = Math.min(min, p.getY().position());
            max = Math.max(max, p.getY().position());
        }

        return new NumericRange(min, max);
    }

    @Override public synchronized Iterator<Chartable> iterator() {
        return new ArrayList<>(pnts).iterator();
    }

    /** Runs {@code r} after every change (the charts showing this model repaint). */
    public void addListener(Runnable r) {
        lsnrs.add(r);
    }

    public void removeListener(Runnable r) {
        lsnrs.remove(r);
    }

    private void changed() {
        for (Runnable r : lsnrs)
            r.run();
    }
}
