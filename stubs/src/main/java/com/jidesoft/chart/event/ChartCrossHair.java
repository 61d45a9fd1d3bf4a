// Stand-in for the JIDE charts ChartCrossHair (not served by Maven Central): follows the mouse over a Chart, paints
// two lines and a circle there, and fires a "Position" property change with the data point under the mouse (or the
// nearest point of a model, when snapping), remembering that point's model as the observed one.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Drawable;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ChartCrossHair extends MouseAdapter implements Drawable {
    private final Chart chart;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private Color color = Color.GRAY;
    private int diam = 4;
    private boolean snap = true;
    private ChartModel observed;
    private ChartPoint pos;
    private Point2D pixel;

    public ChartCrossHair(Chart chart) {
        this.chart = chart;
    }

    public Color getColor() { return color; }
    public void setColor(Color c) { color = c; }
    public void setCircleDiameter(int d) { diam = d; }
    public void setSnapToPoints(boolean b) { snap = b; }
    public ChartModel getObservedModel() { return observed; }

    public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
    public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

    @Override public void mouseMoved(MouseEvent e) {
        Point2D user = chart.calculateUserPoint(e.getPoint());

        // The observed model is the one with a point nearest to the mouse on the X axis.
        ChartModel best = null;
        Chartable bestPnt = null;
        double bestDist = Double.MAX_VALUE;

        for (ChartModel m : chart.getModels())
            for (Chartable p : m) {
                double d = Math.abs(p.getX().position() - user.getX());

                if (d < bestDist) {
                    bestDist = d;
                    best = m;
                    bestPnt = p;
                }
            }

        observed = best;

        ChartPoint old = pos;

        pos = snap && bestPnt != null ? new ChartPoint(bestPnt.getX().position(), bestPnt.getY().position()) :
            new ChartPoint(user.getX(), user.getY());

        pixel = chart.calculatePixelPoint(new Point2D.Double(pos.getX().position(), pos.getY().position()));

        pcs.firePropertyChange("Position", old, pos);

        chart.repaint();
    }

    @Override public void mouseExited(MouseEvent e) {
        pixel = null;

        chart.repaint();
    }

    @Override public void draw(Graphics g) {
        Point2D p = pixel;

        if (p == null)
            return;

        int x = (int)p.getX(), y = (int)p.getY();

        g.setColor(color);
        g.drawLine(x, chart.getYStart(), x, chart.getChartHeight());
        g.drawLine(chart.getXStart(), y, chart.getXEnd(), y);
        g.drawOval(x - diam / 2, y - diam / 2, diam, diam);
    }
}
