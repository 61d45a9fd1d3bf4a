/*
 * Shows each series of a chart model as a row of checkbox, color swatch and name inside a grid.
 * update rebuilds every row from mdl.series and is also handed to the model as a listener.
 * Clicking the name, the swatch or the row's panel, or toggling the checkbox, changes the series'
 * enabled flag.
 */
package org.renvano.visor.gui.common.charts

import javax.swing._
import java.awt.event.{ItemEvent, ItemListener, MouseAdapter, MouseEvent}
import org.renvano.visor.gui.common.{VisorColorSwatch, VisorStyledLabel}
import org.renvano.visor.gui.gbh.VisorGridBagHelper
import org.renvano.grid.util.scala.impl

/**
 * Chart legend.
 *
 * @param mdl Data model.
 * @param horCnt Horizontal series count. If `0` or negative - series will be
 *               located in single row. By default - `0`.
 */
class VisorChartLegend(mdl: VisorChartModel[_ <: VisorChartSeries], horCnt: Int = 0) extends JPanel {
    assert(mdl != null)

    mdl.addListener(update _)

    // Builds the first rows during construction.
    update()

    def update() {
        // Clearing first stops repeated updates from adding duplicate rows.
        removeAll()

        val gbh = VisorGridBagHelper(this)

        var x = 0
        var y = 0

        mdl.series.foreach(s => {
            // Every column after the first gets a 20-pixel left inset; with horCnt = 2 the series
            // land at (0,0), (1,0), (0,1).
            gbh.add(swatchPanel(s), "xy=%d:%d, in=0:%d:0:0, an=w".format(x, y, if (x == 0) 0 else 20))

            x += 1

            // When horCnt is 0 or negative, x never resets, so all series stay in one row.
            if (horCnt > 0 && x == horCnt) {
                x = 0
                y += 1
            }
        })

        // Without validate and repaint, the rebuilt children would not be laid out or shown.
        validate()
        repaint()
    }

    private[this] def swatchPanel(s: VisorChartSeries) = {
        val panel = new JPanel
        val swatch = new VisorColorSwatch(s.style.getLineColor, 13, 13)
        val name = VisorStyledLabel(s.name)
        val box = new JCheckBox()

        // Mouse click listener.
        val ml = new MouseAdapter {
            override def mouseClicked(e: MouseEvent) {
                // Clicks toggle the series, so two clicks restore its first state.
                s.setEnabled(!s.isEnabled)
            }
        }

        name.addMouseListener(ml)
        swatch.addMouseListener(ml)
        panel.addMouseListener(ml)

        swatch.setToolTipText(s.tooltip)
        name.setToolTipText(s.tooltip)

        box.setBorderPaintedFlat(true)
        box.setSelected(s.isEnabled)
        box.setToolTipText("<html>Click To <b>Add/Remove</b> Series</html>")
        box.addItemListener(new ItemListener {
            // The checkbox sets the flag from its own selection instead of toggling, so the series
            // always follows the box.
            @impl def itemStateChanged(e: ItemEvent) { s.setEnabled(e.getStateChange == ItemEvent.SELECTED) }
        })

        VisorGridBagHelper(panel)
            .add(box, "xy=0:0, in=0:0:0:0, an=w")
            .add(swatch, "xy=1:0, in=0:0:0:3, an=w")
            .add(name, "xy=2:0, in=1:0:0:0, an=w")

        panel
    }
}
