// Stand-in for the JIDE charts ChartStyle (not served by Maven Central): how a series' line and points are painted.
package com.jidesoft.chart.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;

/**
 * Keeps how a series' line and points are painted as plain fields with getters and setters: line
 * colour, stroke and fill, and point colour, size and visibility.
 */
public class ChartStyle {
    private Color lineColor = Color.BLACK;
    private BasicStroke lineStroke = new BasicStroke(1);
    private Paint lineFill;
    private Color pointColor = Color.BLACK;
    private int pointSize = 3;
    private boolean pointsVisible;

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public void setLineWidth(int w) {
        BasicStroke s = lineStroke;

        lineStroke = new BasicStroke(w, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(),
            s.getDashPhase());
    }

    public BasicStroke getLineStroke() {
        return lineStroke;
    }

    public void setLineStroke(BasicStroke s) {
        lineStroke = s;
    }

    public Paint getLineFill() {
        return lineFill;
    }

    public void setLineFill(Paint p) {
        lineFill = p;
    }

    public Color getPointColor() {
        return pointColor;
    }

    public void setPointColor(Color c) {
        pointColor = c;
    }

    public int getPointSize() {
        return pointSize;
    }

    public void setPointSize(int s) {
        pointSize = s;
    }

    public boolean isPointsVisible() {
        return pointsVisible;
    }

    public void setPointsVisible(boolean b) {
        pointsVisible = b;
    }
}
