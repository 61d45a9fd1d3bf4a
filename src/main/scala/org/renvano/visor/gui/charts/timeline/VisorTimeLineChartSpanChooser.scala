package org.renvano.visor.gui.charts.timeline

import java.awt.event.{ItemEvent, ItemListener}
import javax.swing.JPanel

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorValueComboBox, VisorStyledLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.pref.VisorPreferences._

import VisorTimeLineChartSpanChooser._

/**
 * GUI time frame chooser.
 *
 * @param mdl Chart model.
 */
class VisorTimeLineChartSpanChooser(mdl: VisorTimeLineChartModel) extends JPanel {
    assert(mdl != null)

    /** Available time frames. */
    private[this] val spanCb = VisorValueComboBox(
        "Show",
        SPAN_CHOOSER_CMB_TOOLTIP,
        SPAN_CHOOSER_CMB_MDL,
        Some(getIntProperty(mdl.spanPrefName, SPAN_CHOOSER_CMB_MDL(2)))
    )

    mdl.adjustXSpan(60000L * spanCb.value)

    /** Model listener. */
    private[this] val mdlLsnr = () => setComboValue()

    mdl.addListener(mdlLsnr)

    /** Combo box listener. */
    private[this] val itemLsnr = new ItemListener() {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                mdl.removeListener(mdlLsnr)

                val showedTime = spanCb.getSelectedItem.asInstanceOf[Int]

                mdl.adjustXSpan(60000L * showedTime)

                setProperty(mdl.spanPrefName, showedTime)

                mdl.addListener(mdlLsnr)
            }
        }
    }

    spanCb.addItemListener(itemLsnr)

    VisorMigLayoutHelper(this).add(spanCb.nameLabel).add(spanCb).add(VisorStyledLabel("min", SPAN_CHOOSER_CMB_TOOLTIP))

    /**
     * Adjust value of combo box.
     */
    private[this] def setComboValue() {
        val newVal = (mdl.xSpan / 60000).toInt

        if (newVal != spanCb.value) {
            spanCb.removeItemListener(itemLsnr)

            spanCb.setSelectedItem(newVal)

            spanCb.addItemListener(itemLsnr)
        }
    }

    /**
     * Removes model and UI listeners.
     */
    def removeListeners() {
        mdl.removeListener(mdlLsnr)

        spanCb.removeItemListener(itemLsnr)
    }

    /**
     * Update state of chooser due to user selections.
     *
     * @param enabled When `true` enable span to be adjusted by user.
     */
    def spanEnabled(enabled: Boolean) {
        spanCb.setEnabled(enabled)
    }
}

object VisorTimeLineChartSpanChooser {
    /** Preset values for span time. */
    private final val SPAN_CHOOSER_CMB_MDL = Seq(1, 5, 10, 15, 30)

    /** Tooltip for span time combobox. */
    private final val SPAN_CHOOSER_CMB_TOOLTIP =
        <html>Choose <b>X-Axis Span</b> in Minutes</html>
}
