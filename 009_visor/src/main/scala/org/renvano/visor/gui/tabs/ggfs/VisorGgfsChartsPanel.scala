/*
 * Shows two timeline charts side by side, one for GGFS files and one for space. Each chart is fed
 * by a model that listens to the given selector. The models are registered during construction,
 * and cleanup detaches them from the selector and disposes of both charts.
 */
package org.renvano.visor.gui.tabs.ggfs

import javax.swing.JPanel

import org.renvano.visor.gui.charts.models.{VisorGgfsSpaceChartModel, VisorGgfsFilesChartModel}
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartSpanChooser, VisorTimeLineChart}
import org.renvano.visor.gui.common.charts.VisorChartLegend
import org.renvano.visor.gui.common.charts.timeline.VisorTimeLineChartModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor GGFS chart panel.
 */
class VisorGgfsChartsPanel(src: VisorGgfsSelector) extends JPanel {
    private val filesModel = new VisorGgfsFilesChartModel()

    private val spaceModel = new VisorGgfsSpaceChartModel()

    // Both models follow the selector's GGFS selection from construction until cleanup is called.
    src.addListener(filesModel)
    src.addListener(spaceModel)

    private val filesChart = new VisorTimeLineChart(filesModel)

    private val spaceChart = new VisorTimeLineChart(spaceModel)

    private def panel(mdl: VisorTimeLineChartModel) = {
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(mdl))
            .add(new VisorChartLegend(mdl, 2))
            .container
    }

    // The layout wraps after two cells, so the row holding each span chooser and legend sits above
    // its chart in two equal columns.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(filesModel))
        .add(panel(spaceModel))
        .add(filesChart)
        .add(spaceChart)

    def cleanup() {
        src.removeListener(filesModel)
        src.removeListener(spaceModel)

        filesChart.cleanup()
        spaceChart.cleanup()
    }
}
