/*
 * Lets the user pick a timeline chart's X-axis span in minutes from a combo box and keeps the box
 * and the model in step both ways. Choosing an item converts minutes to milliseconds and calls
 * adjustXSpan. A model change runs setComboValue, which selects the matching minutes. Each
 * direction detaches the other's listener while it writes, so an update does not echo back.
 */
package org.renvano.visor.gui.charts.timeline

import javax.swing.JPanel
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.awt.event.{ItemEvent, ItemListener}
import org.renvano.visor.gui.common.{VisorValueComboBox, VisorStyledLabel}
import VisorTimeLineChartSpanChooser._

/**
 * Span choosing panel for timeline chart.
 */
class VisorTimeLineChartSpanChooser(model: VisorTimeLineChartModel) extends JPanel {
    assert(model != null)

    // Span combobox.
    private[this] val cb = VisorValueComboBox[AnyRef](
        "Show",
        CMB_TOOLTIP,
        CMB_MODEL,
        Some(CMB_MODEL(2))
    )

    private[this] val mdlLsn = () => setComboValue()

    private[this] val itemLsn = new ItemListener() {
        @impl override def itemStateChanged(e: ItemEvent) {
            // Only SELECTED events act, and the deselect event for the old item is ignored, so the
            // span is set once per choice.
            if (e.getStateChange == ItemEvent.SELECTED) {
                // Remove model listener - selected values precedes the settings.
                model.removeListener(mdlLsn)

                // Multiplying minutes by 60000 gives milliseconds; for example, choosing 5 sets a
                // span of 300000.
                model.adjustXSpan(60000L * cb.getSelectedItem.asInstanceOf[Int])

                model.addListener(mdlLsn)
            }
        }
    }

    // Add event listeners.
    {
        model.addListener(mdlLsn)

        cb.addItemListener(itemLsn)
        cb.putClientProperty("combo.extraPadding", true)
    }

    // Layout.
    {
        VisorMigLayoutHelper(this).add(cb.nameLabel).add(cb).add(VisorStyledLabel("min", CMB_TOOLTIP))
    }

    /**
     * Align combo value to actual X-axis span period.
     * We use that helper function to make sure that if model
     * is changed temporary from outside we'll keep it in synch.
     */
    private def setComboValue() {
        // Integer division truncates, so a span of 90000 ms maps to 1 minute.
        val newVal = (model.xSpan / 60000).toInt

        // Update only if changed.
        if (newVal != cb.getSelectedItem) {
            // The item listener is detached so that this selection does not call adjustXSpan and
            // fire the model again.
            cb.removeItemListener(itemLsn)

            cb.setSelectedItem(newVal)

            cb.addItemListener(itemLsn)
        }
    }
}

/**
 * Companion object.
 */
object VisorTimeLineChartSpanChooser {
    /** Span combobox items. */
    private final val CMB_MODEL = Array[Integer](1, 5, 10, 15, 30).asInstanceOf[Array[AnyRef]]

    /** Combobox tooltip to show on min label. */
    private final val CMB_TOOLTIP = "<html>Choose <b>X-Axis Span</b> in Minutes</html>"
}
