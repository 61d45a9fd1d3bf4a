/*
 * Builds a small panel of a "Show" label, a minute combo and a "min" label, and keeps the model's
 * X span and the combo's selection in sync both ways. Picking a combo item converts minutes to
 * milliseconds and pushes them to the model. A model change runs setComboValue to reselect the
 * matching minute count. Each direction detaches the opposite listener while it writes, so an
 * update does not bounce back and loop.
 */
package org.renvano.visor.gui.common.charts.timeline

import org.renvano.grid.util.scala.impl

import java.awt.Dimension
import java.awt.event.{ItemEvent, ItemListener}
import javax.swing.{JComboBox, JPanel}
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.gbh.VisorGridBagHelper

/**
 * Minutes span chooser.
 *
 * @param model Time line model.
 */
class VisorTimeLineChartSpanChooser(model: VisorTimeLineChartModel) extends JPanel {
    assert(model != null)

    /** Grid bag helper. */
    val gbh = VisorGridBagHelper(this)

    // Show label.
    val lb1 = VisorStyledLabel("Show")

    /** Span combo presentation. */
    val cb = new JComboBox[AnyRef](Array[AnyRef](1: Integer, 5: Integer, 10: Integer, 15: Integer, 30: Integer))

    // Show measure label.
    val lb2 = VisorStyledLabel("min")

    val dim = new Dimension(56, 18)

    val tooltip = "<html>Choose <b>X-Axis Span</b> in Minutes</html>"

    /** Model listener. */
    private val mdlLsn = () => { setComboValue() }

    /** Combo listener. */
    private val itemLsn: ItemListener = new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            // Only the SELECTED event acts; the DESELECTED event fired for the previous item in
            // the same change is ignored.
            if (e.getStateChange == ItemEvent.SELECTED) {
                // First remove listener in order to avoid cycling.
                model.removeListener(mdlLsn)

                // Selecting 5 gives 5 * 60 * 1000 = 300000 ms.
                model.adjustXSpan(cb.getSelectedItem.asInstanceOf[Int] * 60 * 1000L)

                model.addListener(mdlLsn)
            }
        }
    }

    model.addListener(mdlLsn)

    cb.addItemListener(itemLsn)

    cb.setMinimumSize(dim)
    cb.setPreferredSize(dim)
    cb.putClientProperty("combo.extraPadding", true)

    cb.setToolTipText(tooltip)

    lb1.setToolTipText(tooltip)

    lb2.setToolTipText(tooltip)

    VisorGridBagHelper(this).
            add(lb1, "xy=0:0, in=0:0:0:5, an=c").
            add(cb, "xy=1:0, in=0:0:0:3, an=c").
            add(lb2, "xy=2:0, in=0:0:0:0, an=c")

    cb.setSelectedItem(setComboValue())

    /**
     * Adjust combo to model value.
     */
    private def setComboValue() {
        // Integer division turns 600000 ms into 10; a span that is not a whole number of minutes
        // is truncated.
        val newVal = (model.xSpan / 60 / 1000).toInt

        if (newVal != cb.getSelectedItem) {
            cb.removeItemListener(itemLsn)
            cb.setSelectedItem(newVal)
            cb.addItemListener(itemLsn)
        }
    }
}
