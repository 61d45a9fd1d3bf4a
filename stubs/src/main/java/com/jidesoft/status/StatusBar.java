// Stand-in for the JIDE StatusBar (not served by Maven Central): a bar that lays out its items in a row, left to
// right; an item added as "fix" keeps its preferred width, a "flexible" one takes the width that is left (shared
// evenly when there are several).
package com.jidesoft.status;

import javax.swing.JPanel;
import java.awt.*;
import java.util.HashSet;
import java.util.Set;

public class StatusBar extends JPanel {
    private final Set<Component> flexible = new HashSet<>();

    public StatusBar() {
        super(null);

        setLayout(new Row());
    }

    @Override protected void addImpl(Component c, Object constraints, int idx) {
        if ("flexible".equals(constraints))
            flexible.add(c);

        super.addImpl(c, null, idx);
    }

    /** Lays out the items left to right with a gap of 2 pixels. */
    private class Row implements LayoutManager {
        private static final int GAP = 2;

        @Override public void addLayoutComponent(String name, Component c) {
            // No-op.
        }

        @Override public void removeLayoutComponent(Component c) {
            flexible.remove(c);
        }

        @Override public Dimension preferredLayoutSize(Container p) {
            Insets in = p.getInsets();
            int w = 0, h = 0;

            for (Component c : p.getComponents())
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();

                    w += d.width + GAP;
                    h = Math.max(h, d.height);
                }

            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        @Override public Dimension minimumLayoutSize(Container p) {
            return preferredLayoutSize(p);
        }

        @Override public void layoutContainer(Container p) {
            Insets in = p.getInsets();
            int h = p.getHeight() - in.top - in.bottom;
            int fixW = 0, flexCnt = 0;

            for (Component c : p.getComponents())
                if (c.isVisible()) {
                    if (flexible.contains(c))
                        flexCnt++;
                    else
                        fixW += c.getPreferredSize().width;

                    fixW += GAP;
                }

            int left = Math.max(0, p.getWidth() - in.left - in.right - fixW);
            int x = in.left;

            for (Component c : p.getComponents())
                if (c.isVisible()) {
                    int w = flexible.contains(c) ? left / flexCnt : c.getPreferredSize().width;

                    c.setBounds(x, in.top, w, h);

                    x += w + GAP;
                }
        }
    }
}
