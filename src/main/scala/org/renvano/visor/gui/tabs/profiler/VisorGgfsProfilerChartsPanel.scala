/*
 * Shows two timeline charts for one GGFS, one from a files model and one from a space model, each
 * with a span chooser and a legend above it. Both models share the preference group passed in. The
 * charts are built from the models, and the layout places the controls in the top row and the
 * charts below them. The models are then limited to this GGFS through a selection event. Updating
 * and clearing pass straight to both charts.
 */
package org.renvano.visor.gui.tabs.profiler

import org.renvano.visor.gui.charts.models.{VisorGgfsFilesChartModel, VisorGgfsSpaceChartModel}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChart, VisorTimeLineChartModel, VisorTimeLineChartSpanChooser}
import org.renvano.visor.gui.charts.{VisorChartLegend, VisorChartPanel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsSelectionEvent

import javax.swing.{JComponent, JPanel}

/**
 * Profiler charts panel.
 *
 * @param ggfsName GGFS name.
 */
class VisorGgfsProfilerChartsPanel(ggfsName: String, prefGroup: String, owner: JComponent)
    extends VisorChartPanel(owner) {
    /** Chart models. */
    private[this] val filesMdl = new VisorGgfsFilesChartModel(prefGroup)
    private[this] val spaceMdl = new VisorGgfsSpaceChartModel(prefGroup)

    /** Panel creator. */
    private[this] def panel(mdl: VisorTimeLineChartModel, name: String): JPanel = header(mdl, name)

    /** Charts. */
    private[this] val filesChart = chart(filesMdl)
    /**
     * The charts must exist before the layout below adds them. With wrap and two half-width
     * columns, the two control panels fill the first row and the charts fill the second, growing
     * row, so files go on the left and space on the right.
     */
    private[this] val spaceChart = chart(spaceMdl)

    // Make layout.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]").
        add(panel(filesMdl, "File Count Metrics")).
        add(panel(spaceMdl, "Space Metrics")).
        add(filesChart).
        add(spaceChart)

    /** Selection of this panel's GGFS only. */
    val evt = new VisorGgfsSelectionEvent {
        // Only this panel's GGFS name is selected, so both models follow a single file system.
        override val fss = Seq(ggfsName)
        override val source = null
        override val emptyAsAll = true
    }

    // Select this GGFS in the chart models.
    filesMdl.onGgfsSelectionChange(evt)
    spaceMdl.onGgfsSelectionChange(evt)

    /**
     * Updates charts models.
     */
    @impl protected override def updateCharts() {
        filesChart.updateChartSeries()
        spaceChart.updateChartSeries()
    }

    /**
     * Clears charts models.
     */
    @impl override def clear() {
        filesChart.clear()
        spaceChart.clear()
    }

    /**
     * Free scene resources.
     */
    @impl override def cleanup() {
        // Cleanup releases nothing beyond what clear() does.
        clear()
    }
}
