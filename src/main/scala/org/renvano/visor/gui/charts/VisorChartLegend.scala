package org.renvano.visor.gui.charts

import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorCheckBox, VisorStyledLabel}
import org.renvano.visor.gui.common.{VisorLink, VisorColorSwatch}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import javax.swing.JPanel

/**
 * Visor chart legend.
 *
 * @param mdl Model.
 * @param closeLinkAct Close link action.
 */
class VisorChartLegend(mdl: VisorChartModel[_ <: VisorChartSeries], closeLinkAct: () => Unit)
    extends JPanel {
    /**
     * Internal panel for each legend item.
     *
     * @param series Chart series.
     */
    private class VisorChartSeriesLegendPanel(val series: VisorChartSeries) extends JPanel {
        private[this] val seriesCh = VisorCheckBox("",
            VisorGuiUtils.xmlElementToString(<html>Click To <b>Add/Remove</b> Series</html>),
            series.selected,
            (_: ActionEvent) => onSeriesChClick())

        private[this] val swatch = VisorColorSwatch(series.style.getLineColor, 13, series.tooltip)
        private[this] val nameLb = VisorStyledLabel(series.name, series.tooltip)

        override def setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)

            seriesCh.setEnabled(enabled)
        }

        /**
         * Sets series selection and stores it in preferences.
         *
         * @param selected Whether series is selected.
         */
        def selectSeries(selected: Boolean) {
            series.selected = selected

            VisorPreferences.setProperty(series.selectedPrefName, selected)
        }

        private[this] def onSeriesChClick() {
            selectSeries(seriesCh.isSelected)

            mdl.fireModelChanged()
        }

        // Toggle selection.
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

        seriesCh.setBorderPaintedFlat(true)

        VisorMigLayoutHelper(this, "ins 0", "[]0[]3[]").
            add(seriesCh).
            add(swatch).
            add(nameLb)
    }

    assert(mdl != null)

    private[this] var legends = Seq.empty[VisorChartSeriesLegendPanel]

    private[this] val selectAllLink = new VisorLink("Select All", "Select All Series On Chart",
        (_: MouseEvent) => selectAll(selected = true))

    private[this] val clearAllLink = new VisorLink("Clear All", "Clear All Series On Chart",
        (_: MouseEvent) => selectAll(selected = false))

    // Same instance is needed to remove the listener later.
    private[this] val updateLsnr = () => update()

    mdl.addListener(updateLsnr)

    /**
     * Select/unselect all series.
     *
     * @param selected If `true`, select all series.
     */
    private[this] def selectAll(selected: Boolean) {
        if (legends.exists(_.series.selected != selected)) {
            legends.foreach(_.selectSeries(selected))

            mdl.fireModelChanged()
        }
    }

    /**
     * Rebuilds legend from model series.
     */
    def update() {
        removeAll()

        val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]")

        // Build legend items.
        legends = {
            for (s <- mdl.series)
                yield new VisorChartSeriesLegendPanel(s)
        }

        legends.foreach(mlh.add(_))

        val closeLink = new VisorLink("Close", "Click To Close This Legend", (_: MouseEvent) => closeLinkAct())

        mlh.addSeparator(10).
            add(selectAllLink).
            add(clearAllLink).
            addSeparator(10).
            add(closeLink)

        setBorder(VisorTheme.CHART_LEGEND_BORDER)

        validate()
        repaint()
    }

    def removeListeners() {
        mdl.removeListener(updateLsnr)
    }

    /**
     * Enables or disables legend items and links.
     *
     * @param active Whether legend is active.
     */
    def legendsActive(active: Boolean) {
        legends.foreach(_.setEnabled(active))

        selectAllLink.setActive(active)
        clearAllLink.setActive(active)
    }

    update()
}
