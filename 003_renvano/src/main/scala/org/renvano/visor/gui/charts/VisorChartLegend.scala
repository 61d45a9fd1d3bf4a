package org.renvano.visor.gui.charts

import java.awt.event.{ActionEvent, MouseAdapter, MouseEvent}
import javax.swing.JPanel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorLink
import org.renvano.visor.gui.common.{VisorColorSwatch, VisorCheckBox, VisorStyledLabel}
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.pref.VisorPreferences

/**
 * Chart legend panel.
 *
 * @param mdl Charts model.
 * @param colCnt Legend column count. If zero (default), then all legends is in a single row.
 * @param closeLinkAct Optional close link action. If defined - close link will be added.
 */
class VisorChartLegend(mdl: VisorChartModel[_ <: VisorChartSeries], colCnt: Int = 0,
    closeLinkAct: Option[() => Unit] = None) extends JPanel {
    assert(mdl != null)

    private var legends = Seq.empty[VisorChartSeriesLegendPanel]

    private val selectAllLink = new VisorLink("Select All", "Select All Series On Chart",
        (e: MouseEvent) => legends.foreach(_.setSelected(true)))

    private val clearAllLink = new VisorLink("Clear All", "Clear All Series On Chart",
        (e: MouseEvent) => legends.foreach(_.setSelected(false)))

    private val mdlLsnr: () => Unit = () => { update() }

    mdl.addListener(mdlLsnr)

    update()

    /**
     * Updates this chart legend.
     */
    def update() {
        removeAll()

        val mlh = VisorMigLayoutHelper(this, "ins 0, gap 0", "")

        var x = 0
        var y = 0

        legends = mdl.series.map(s => new VisorChartSeriesLegendPanel(s))

        legends.foreach(legend => {
            mlh.add(legend, "cell %d %d, gapleft %d".format(x, y, if (x == 0) 0 else 20))

            x += 1

            if (colCnt > 0 && x == colCnt) {
                x = 0
                y += 1
            }
        })

        closeLinkAct match {
            case Some(closeLink) =>
                val closeLink = new VisorLink("Close", "Click To Close This Legend", (e: MouseEvent) => {
                    closeLinkAct.get()
                })

                mlh.
                    addSeparator(10).
                    add(selectAllLink, "cell 0 %d, gaptop 5".format(y + 1)).
                    add(clearAllLink, "cell 0 %d, gaptop 5".format(y + 2)).
                    addSeparator(10).
                    add(closeLink, "cell 0 %d, gaptop 5".format(y + 4))

                setBorder(VisorTheme.CHART_LEGEND_BORDER)

            case None => ()
        }

        validate()
        repaint()
    }

    /**
     * Removes chart model listener.
     */
    def removeListeners() {
        mdl.removeListener(mdlLsnr)
    }

    /**
     * Enables or disables legends and select/clear links.
     *
     * @param active `True` to enable.
     */
    def legendsActive(active: Boolean) {
        legends.foreach(_.setEnabled(active))

        selectAllLink.setActive(active)
        clearAllLink.setActive(active)
    }

    /**
     * Chart series legend panel.
     *
     * @param series Chart series.
     */
    private class VisorChartSeriesLegendPanel(series: VisorChartSeries) extends JPanel {
        private val seriesCh = VisorCheckBox("",
            xmlElementToString(<html>Click To <b>Add/Remove</b> Series</html>),
            series.isSelected, (e: ActionEvent) => seriesChChanged()
        )

        private val swatch = VisorColorSwatch(series.style.getLineColor, 13, series.tooltip)

        private val nameLb = VisorStyledLabel(series.name, series.tooltip)

        private val ml = new MouseAdapter {
            override def mouseClicked(e: MouseEvent) {
                if (isEnabled) {
                    series.setSelected(!series.isSelected)
                    seriesCh.setSelected(series.isSelected)

                    seriesChChanged()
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

        /**
         * Enables or disables panel and its check box.
         *
         * @param enabled `True` to enable.
         */
        override def setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)

            seriesCh.setEnabled(enabled)
        }

        /**
         * Select/clear series.
         *
         * @param selected `True` to select.
         */
        def setSelected(selected: Boolean) {
            seriesCh.setSelected(selected)

            seriesChChanged()
        }

        /**
         * Applies check box state to series and stores it in preferences.
         */
        private def seriesChChanged() {
            series.setSelected(seriesCh.isSelected)

            VisorPreferences.setProperty(series.selectedPrefName, seriesCh.isSelected)
        }
    }
}
