/*
 * A Swing panel with a combo box of minute spans that keeps a time-line model's X span and the
 * selected item in step in both directions. Picking an item turns its minutes into milliseconds
 * and adjusts the model. A change in the model turns the span back into minutes and selects the
 * matching item. Each direction detaches the other listener while it writes, so one update does
 * not bounce back and forth between the two.
 */
package org.renvano.visor.gui.common.charts.timeline

import java.awt.event.{ItemEvent, ItemListener}
import javax.swing.JPanel

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorStyledLabel, VisorValueComboBox}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import VisorTimeLineChartSpanChooser._

/**
 * Panel with combobox to choose span for [[VisorTimeLineChartModel]].
 */
class VisorTimeLineChartSpanChooser(model: VisorTimeLineChartModel) extends JPanel {
    assert(model != null)

    /**
     * Preselects the 10-minute item, which matches the model's default span.
     */
    private[this] val cb = VisorValueComboBox[AnyRef]("Show", CMB_TOOLTIP, CMB_MODEL, Some(CMB_MODEL(2)))

    private[this] val mdlLsn = () => setComboValue()

    private[this] val itemLsn = new ItemListener {
        @impl override def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                model.removeListener(mdlLsn)

                // Items hold minutes, so selecting 5 sets a span of 300000 ms.
                model.adjustXSpan(60000L * cb.getSelectedItem.asInstanceOf[Int])

                model.addListener(mdlLsn)
            }
        }
    }

    // Add all listeners.
    model.addListener(mdlLsn)
    cb.addItemListener(itemLsn)

    cb.putClientProperty("combo.extraPadding", true)

    VisorMigLayoutHelper(this)
        .add(cb.nameLabel)
        .add(cb)
        .add(VisorStyledLabel("min", CMB_TOOLTIP))

    /** Selects the combo item matching the model's span without triggering the item listener. */
    private def setComboValue() {
        // Integer division truncates, so a 90000 ms span becomes 1.
        val newVal = (model.xSpan / 60000).toInt

        if (newVal != cb.getSelectedItem) {
            cb.removeItemListener(itemLsn)
            cb.setSelectedItem(newVal)
            cb.addItemListener(itemLsn)
        }
    }
}

/**
 * Span choices in minutes and tooltip for [[VisorTimeLineChartSpanChooser]].
 */
object VisorTimeLineChartSpanChooser {
    private final val CMB_MODEL = Array[Integer](1, 5, 10, 15, 30).asInstanceOf[Array[AnyRef]]

    private final val CMB_TOOLTIP = "<html>Choose <b>X-Axis Span</b> in Minutes</html>"
}
