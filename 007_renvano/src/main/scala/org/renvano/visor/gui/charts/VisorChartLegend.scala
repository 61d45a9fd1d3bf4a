package org.renvano.visor.gui.charts

import java.awt.event.{ActionEvent, MouseEvent, MouseAdapter}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences

import javax.swing._

/**
 * Chart legend.
 */
class VisorChartLegend(mdl: VisorChartModel[_ <: VisorChartSeries], closeLinkAct: () => Unit) extends JPanel {
    assert(mdl != null)

    private[this] var active: Boolean = true

    /** All series legends. */
    private[this] var legends: Seq[VisorChartSeriesLegendPanel] = Seq.empty

    /** Select all series link. */
    private[this] val selectAllLink = new VisorLink(
        text = "Select All",
        tip = <html><b>Select All</b> Series On Chart</html>,
        action = (_: MouseEvent) => selectAll(true)
    )

    /** Clear all series link. */
    private[this] val clearAllLink = new VisorLink(
        text = "Clear All",
        tip = <html><b>Clear All</b> Series On Chart</html>,
        action = (_: MouseEvent) => selectAll(false)
    )

    /** Model listener, kept so the same function object can be removed. */
    private[this] val updateLsnr = update _

    mdl.addListener(updateLsnr)

    update()

    /**
     * Select all or clear all flag for series.
     *
     * @param selected `True` for select all, `false` for clear all.
     */
    private[this] def selectAll(selected: Boolean) {
        if (legends.exists(_.series.selected != selected)) {
            // Update all legends.
            legends.foreach(_.selectSeries(selected))

            mdl.fireModelChanged()
        }
    }

    /**
     * Class that represents one series line in chart legend.
     *
     * @param series Visor chart series to show in legend.
     */
    private class VisorChartSeriesLegendPanel(val series: VisorChartSeries, active: Boolean) extends JPanel {
        /** Series checkbox. */
        private[this] val seriesCh = VisorCheckBox(
            text = "",
            tip = <html>Click To <b>Add/Remove</b> Series</html>,
            selected = series.selected,
            action = (_: ActionEvent) => onSeriesChClick()
        )

        /** Series color swatch. */
        private[this] val swatch = VisorColorSwatch(series.style.getLineColor, 13, series.tooltip)

        /** Series label. */
        private[this] val nameLb = VisorStyledLabel(series.name, series.tooltip)

        setEnabled(active)

        seriesCh.setEnabled(active)

        /** Mouse adapter for panel, label and color swatch. */
        private[this] val ml = new MouseAdapter {
            override def mouseClicked(e: MouseEvent) {
                if (isEnabled) {
                    seriesCh.setSelected(!seriesCh.isSelected)

                    onSeriesChClick()
                }
            }
        }

        swatch.addMouseListener(ml)
        nameLb.addMouseListener(ml)
        addMouseListener(ml)

        {
            seriesCh.setBorderPaintedFlat(true)

            VisorMigLayoutHelper(this, "ins 0", "[]0[]3[]")
                .add(seriesCh)
                .add(swatch)
                .add(nameLb)
        }

        override def setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)

            seriesCh.setEnabled(enabled)
        }

        /**
         * @param selected Select series flag value.
         */
        def selectSeries(selected: Boolean) {
            series.selected = selected

            VisorPreferences.setProperty(series.selectedPrefName, selected)
        }

        /**
         * Series checkbox click callback.
         */
        private[this] def onSeriesChClick() {
            selectSeries(seriesCh.isSelected)

            mdl.fireModelChanged()
        }
    }

    /**
     * Update chart legend with new data from model.
     */
    def update() {
        removeAll()

        val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]")

        legends = mdl.series().map(s => new VisorChartSeriesLegendPanel(s, active = active))

        // Add series checkboxes and labels.
        legends.foreach(mlh.add(_))

        val closeLink = new VisorLink(
            text = "Close",
            tip = <html>Click To <b>Close</b> This Legend</html>,
            action = (_: MouseEvent) => closeLinkAct()
        )

        // Add legend control links, separator and close link.
        mlh.addSeparator(10)
            .add(selectAllLink)
            .add(clearAllLink)
            .addSeparator(10)
            .add(closeLink)

        setBorder(VisorTheme.CHART_LEGEND_BORDER)

        validate()
        repaint()
    }

    /**
     * Called when legend is about to close in order to give an opportunity for legend to remove listeners.
     */
    def removeListeners() {
        mdl.removeListener(updateLsnr)
    }

    /**
     * Make all legends active or inactive.
     *
     * @param active `True` to make all legends active.
     */
    def legendsActive(active: Boolean) {
        if (this.active != active) {
            legends.foreach(_.setEnabled(active))

            selectAllLink.setActive(active)
            clearAllLink.setActive(active)

            this.active = active
        }
    }
}
