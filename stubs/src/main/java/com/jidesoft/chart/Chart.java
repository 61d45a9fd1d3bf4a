// Stand-in for the JIDE charts Chart (not served by Maven Central): a Swing component that paints its models
// plainly as lines over an X and a Y axis with their ticks, then its drawables on top.
package com.jidesoft.chart;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.*;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chart extends JPanel {
    /** Room for the tick labels left of and under the plot. */
    private static final int LEFT = 60, RIGHT = 10, TOP = 10, BOTTOM = 25;

    private final Map<ChartModel, ChartStyle> models = new LinkedHashMap<>();
    private final List<Drawable> drawables = new ArrayList<>();
    private final Runnable repainter = () -> SwingUtilities.invokeLater(this::repaint);

    private Axis xAxis = new Axis(0, 1);
    private Axis yAxis = new Axis(0, 1);
    private ChartType type = ChartType.XY;
    private Paint chartBg = Color.WHITE;
    private Color labelColor = Color.GRAY, tickColor = Color.GRAY, gridColor = Color.LIGHT_GRAY;
    private Font tickFont;
    private int tickLen = 5, labelPad = 3;
    private boolean antiAliasing;

    public void setChartType(ChartType t) { type = t; }
    public void setChartBackground(Paint p) { chartBg = p; }
    public void setLabelColor(Color c) { labelColor = c; }
    public void setTickColor(Color c) { tickColor = c; }
    public void setGridColor(Color c) { gridColor = c; }
    public void setTickFont(Font f) { tickFont = f; }
    public void setTickLength(int l) { tickLen = l; }
    public void setAxisLabelPadding(int p) { labelPad = p; }
    public void setAntiAliasing(boolean b) { antiAliasing = b; }
    public void setHighQuality(boolean b) { /* The plain painting has one quality. */ }
    public void setAllowTickLabelOverlap(boolean b) { /* Labels are spaced by the tick calculator. */ }
    public void setLabellingTraces(boolean b) { /* Series are not labelled on the plot. */ }
    public void setHorizontalMinorGridLinesVisible(boolean b) { /* No minor grid lines are painted. */ }
    public void setVerticalMinorGridLinesVisible(boolean b) { /* No minor grid lines are painted. */ }
    public void setAnimateOnShow(boolean b) { /* No animation. */ }

    /** A chart's preferred size unless one is set: the layouts that grow it start there (a plain panel's is 10x10). */
    @Override public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(300, 200);
    }

    public Axis getXAxis() { return xAxis; }
    public void setXAxis(Axis a) { xAxis = a; repaint(); }
    public Axis getYAxis() { return yAxis; }
    public void setYAxis(Axis a) { yAxis = a; repaint(); }

    public void addModel(ChartModel m, ChartStyle s) {
        models.put(m, s);

        // Only a DefaultChartModel gets the repaint listener here, so a change to any other
        // ChartModel shows only at the chart's next repaint for some other reason. The JIDE Chart
        // instead listens to every model it is given through the model's chart model listeners.
        if (m instanceof DefaultChartModel)
            ((DefaultChartModel)m).addListener(repainter);

        repaint();
    }

    public void removeModels() {
        for (ChartModel m : models.keySet())
            if (m instanceof DefaultChartModel)
                ((DefaultChartModel)m).removeListener(repainter);

        models.clear();

        repaint();
    }

    /** @return Models on this chart, in the order added. */
    public List<ChartModel> getModels() { return new ArrayList<>(models.keySet()); }

    public void addDrawable(Drawable d) { drawables.add(d); repaint(); }
    public boolean containsDrawable(Drawable d) { return drawables.contains(d); }
    public void removeDrawable(Drawable d) { drawables.remove(d); repaint(); }

    public int getXStart() { return LEFT; }
    public int getXEnd() { return Math.max(LEFT + 1, getWidth() - RIGHT); }
    public int getYStart() { return TOP; }
    /** @return Height of the plot area's bottom edge. */
    public int getChartHeight() { return Math.max(TOP + 1, getHeight() - BOTTOM); }

    /** Data point to pixel point. */
    public Point2D calculatePixelPoint(Point2D p) {
        return new Point2D.Double(px(p.getX()), py(p.getY()));
    }

    /** Pixel point to data point. */
    public Point2D calculateUserPoint(Point2D p) {
        double xr = xAxis.getRange().size(), yr = yAxis.getRange().size();

        double x = xAxis.getRange().minimum() + (p.getX() - getXStart()) * xr / (getXEnd() - getXStart());
        double y = yAxis.getRange().minimum() + (getChartHeight() - p.getY()) * yr / (getChartHeight() - TOP);

        return new Point2D.Double(x, y);
    }

    private double px(double x) {
        double sz = xAxis.getRange().size();

        return getXStart() + (sz == 0 ? 0 : (x - xAxis.getRange().minimum()) * (getXEnd() - getXStart()) / sz);
    }

    private double py(double y) {
        double sz = yAxis.getRange().size();

        return getChartHeight() - (sz == 0 ? 0 : (y - yAxis.getRange().minimum()) * (getChartHeight() - TOP) / sz);
    }

    @Override protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);

        Graphics2D g = (Graphics2D)g0.create();

        try {
            if (antiAliasing)
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int x0 = getXStart(), x1 = getXEnd(), y0 = TOP, y1 = getChartHeight();

            g.setPaint(chartBg);
            g.fillRect(x0, y0, x1 - x0, y1 - y0);

            if (tickFont != null)
                g.setFont(tickFont);

            FontMetrics fm = g.getFontMetrics();

            for (Tick t : yAxis.getTicks()) {
                int y = (int)py(t.getPosition());

                g.setColor(gridColor);
                g.drawLine(x0, y, x1, y);
                g.setColor(labelColor);
                g.drawString(t.getLabel(), x0 - labelPad - fm.stringWidth(t.getLabel()), y + fm.getAscent() / 2);
            }

            for (Tick t : xAxis.getTicks()) {
                int x = (int)px(t.getPosition());

                g.setColor(tickColor);
                g.drawLine(x, y1, x, y1 + Math.min(tickLen, BOTTOM / 3));
                g.setColor(labelColor);
                g.drawString(t.getLabel(), x - fm.stringWidth(t.getLabel()) / 2, y1 + labelPad + fm.getAscent());
            }

            g.setColor(xAxis.getAxisColor());
            g.drawLine(x0, y1, x1, y1);
            g.setColor(yAxis.getAxisColor());
            g.drawLine(x0, y0, x0, y1);

            Shape clip = g.getClip();

            g.clipRect(x0, y0, x1 - x0 + 1, y1 - y0 + 1);

            for (Map.Entry<ChartModel, ChartStyle> e : models.entrySet())
                paintModel(g, e.getKey(), e.getValue(), y1);

            g.setClip(clip);

            for (Drawable d : new ArrayList<>(drawables))
                d.draw(g);
        }
        finally {
            g.dispose();
        }
    }

    private void paintModel(Graphics2D g, ChartModel m, ChartStyle s, int yBase) {
        Path2D line = new Path2D.Double();
        double firstX = 0, lastX = 0;
        int n = 0;

        for (Chartable p : m) {
            double x = px(p.getX().position()), y = py(p.getY().position());

            if (n++ == 0) {
                line.moveTo(x, y);

                firstX = x;
            }
            else
                line.lineTo(x, y);

            lastX = x;
        }

        if (n == 0)
            return;

        if (s.getLineFill() != null && n > 1) {
            Path2D area = new Path2D.Double(line);

            area.lineTo(lastX, yBase);
            area.lineTo(firstX, yBase);
            area.closePath();

            g.setPaint(s.getLineFill());
            g.fill(area);
        }

        g.setStroke(s.getLineStroke());
        g.setColor(s.getLineColor());
        g.draw(line);

        if (s.isPointsVisible()) {
            int d = s.getPointSize();

            g.setColor(s.getPointColor());

            for (Chartable p : m)
                g.fillRect((int)px(p.getX().position()) - d / 2, (int)py(p.getY().position()) - d / 2, d, d);
        }
    }
}
