/*
 * Builds a Swing panel that lists each series of a chart model as a checkbox, colour swatch and
 * name. The entries sit in a MigLayout grid that wraps after horCnt entries per row when horCnt is
 * positive. The panel registers with the model so that each model change rebuilds it through
 * update(). Clicking an entry toggles its series' enabled flag. Setting a close action adds a
 * Close link below the entries and a border.
 */
package org.renvano.visor.gui.common.charts

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorColorSwatch, VisorCheckBox, VisorLink, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme._

import java.awt.event._
import javax.swing._

/**
 * Chart legend panel.
 */
class VisorChartLegend(private[this] val mdl: VisorChartModel[_ <: VisorChartSeries], horCnt: Int = 0) extends JPanel {
    assert(mdl != null)

    /** Optional action invoked by the close link. */
    @volatile private var closeLinkAct: Option[() => Unit] = None

    // The listener is registered before the first update, so any later model change rebuilds the
    // panel.
    mdl.addListener(() => update())

    update()

    def update() {
        // The panel is rebuilt from scratch, which drops the earlier swatch panels and any close
        // link.
        this.removeAll()
        
        val mlh = VisorMigLayoutHelper(this, "ins 0, gap 0", "")

        var x = 0
        var y = 0

        // Add entries to legend.
        mdl.series.foreach(s => {
            mlh.add(swatchPanel(s), "cell %d %d, gapleft %d".format(x, y, if (x == 0) 0 else 20))

            x += 1
            
            // With horCnt = 3, entries fill cells (0,0), (1,0) and (2,0), then wrap to (0,1). A
            // horCnt of 0 keeps every entry on one row.
            if (horCnt > 0 && x == horCnt) {
                x = 0
                y += 1
            }
        })

        if (closeLinkAct.isDefined) {
            val closeLink = new VisorLink("Close", "Click To Close This Legend", (e: MouseEvent) => {
                closeLinkAct.get.apply()
            })

            // If the last row filled exactly, x was reset to 0 and row y is still empty, so the
            // link goes there. Otherwise it takes row y + 1.
            mlh.add(closeLink, "cell 0 %d, gaptop 5".format(if (x == 0) y else y + 1))

            this.setBorder(CHART_LEGEND_BORDER)
        }

        this.validate()
        this.repaint()
    }

    /**
     * This replaces any earlier action and rebuilds the panel so the link shows at once.
     */
    def closeLinkAction(act: () => Unit) {
        closeLinkAct = Some(act)

        update()
    }
    
    /**
     * Creates swatch panel for series.
     *
     * @param s Series to create panel for.
     */
    private[this] def swatchPanel(s: VisorChartSeries): JPanel = {
        val p = new JPanel
        val box = new VisorCheckBox("", "<html>Click To <b>Add/Remove</b> Series</html>", s.isEnabled)
        val swatch = VisorColorSwatch(s.style.getLineColor, 13, s.tooltip)
        val name = VisorStyledLabel(s.name, s.tooltip)

        val ml = new MouseAdapter {
            override def mouseClicked(e: MouseEvent) {
                s.setEnabled(!s.isEnabled)
            }
        }

        swatch.addMouseListener(ml)
        name.addMouseListener(ml)
        p.addMouseListener(ml)

        box.setBorderPaintedFlat(true)

        box.addItemListener(new ItemListener {
            @impl override def itemStateChanged(e: ItemEvent) {
                // The checkbox sets the flag to its own selected state instead of flipping it, as
                // the mouse listener does.
                s.setEnabled(e.getStateChange == ItemEvent.SELECTED)
            }
        })

        val mlh = VisorMigLayoutHelper(p, "ins 0", "[]0[]3[]")
        
        mlh.add(box).add(swatch).add(name)

        p
    }
}
