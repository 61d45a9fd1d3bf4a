// Stand-in for the JIDE charts Drawable (not served by Maven Central): something a Chart paints over its series.
package com.jidesoft.chart;

import java.awt.Graphics;

public interface Drawable {
    void draw(Graphics g);
}
