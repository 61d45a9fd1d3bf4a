package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.models._
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.charts.{VisorChartPanel, VisorChartPopupUtils}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.VisorRelatedPanelObserver

import java.util.UUID

import javax.swing._

/**
  * Streamer charts panel.
  *
  * @param src Source for loading data.
  * @param owner Panel owner.
  * @param prefGroup Preference group.
  */
class VisorStreamersChartsPanel(src: VisorRelatedPanelObserver[UUID], owner: JTabbedPane, prefGroup: String)
    extends VisorChartPanel(owner) {
    /** Counts model. */
    private[streamer] val cntsMdl = new VisorStreamerCountsChartModel(prefGroup)

    /** Times model. */
    private[streamer] val timesMdl = new VisorStreamerTimesChartModel(prefGroup)

    /** Loads model. */
    private[streamer] val loadsMdl = new VisorStreamerLoadsChartModel(prefGroup)

    /** Speeds model. */
    private[streamer] val speedsMdl = new VisorStreamerSpeedsChartModel(prefGroup)

    // Listen for nodes selection changes.
    src.addRelated(cntsMdl)
    src.addRelated(timesMdl)
    src.addRelated(loadsMdl)
    src.addRelated(speedsMdl)

    /** Counts chart. */
    private[this] val cntsChart = chart(cntsMdl)

    /** Times chart. */
    private[this] val timesChart = chart(timesMdl)

    /** Loads chart. */
    private[this] val loadsChart = chart(loadsMdl)

    /** Speeds chart. */
    private[this] val speedsChart = chart(speedsMdl)

    // Four equal 25% columns with 15px gaps. Row 1 holds each chart's span chooser and link, and
    // row 2 holds the charts, which take the remaining height.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,25%]15[fill,25%]15[fill,25%]15[fill,25%]", "[][fill,grow]")
        // Row #1.
        .add(panel(cntsMdl, "Active & Waiting"))
        .add(panel(timesMdl, "Execs. Time"))
        .add(panel(loadsMdl, "CPU & Load"))
        .add(panel(speedsMdl, "Exec. & Failures"))
        // Row #2.
        .add(cntsChart)
        .add(timesChart)
        .add(loadsChart)
        .add(speedsChart)

    /**
      * Updates charts.
      */
    @impl override protected def updateCharts() {
        // Each chart redraws its series from its own model. All four are refreshed together so the
        // columns stay in step.
        cntsChart.updateChartSeries()
        timesChart.updateChartSeries()
        loadsChart.updateChartSeries()
        speedsChart.updateChartSeries()
    }

    /**
      * Clears charts.
      */
    @impl override def clear() {
        cntsChart.clear()
        timesChart.clear()
        loadsChart.clear()
        speedsChart.clear()
    }

    /**
      * Clears charts and removes listeners.
      */
    @impl override def cleanup() {
        // Chart data is dropped first, then chart listeners are removed.
        clear()

        cntsChart.removeListeners()
        timesChart.removeListeners()
        loadsChart.removeListeners()
        speedsChart.removeListeners()

        // These mirror the registrations made at construction. Without them the selector keeps
        // references to the models and keeps pushing selection changes into a disposed panel.
        src.removeRelated(cntsMdl)
        src.removeRelated(timesMdl)
        src.removeRelated(loadsMdl)
        src.removeRelated(speedsMdl)
    }

    /**
      * Creates time line chart with given data model.
      *
      * @param mdl Data model used by created chart.
      */
    private[this] def chart(mdl: VisorTimeLineChartModel) = new VisorTimeLineChart(mdl)

    /**
      * Creates panel with label that allows to select time frame for displaying data on chart.
      *
      * @param m Chart data model to select time frame for.
      * @param name Name of metrics displayed on chart.
      */
    private[this] def panel(m: VisorTimeLineChartModel, name: String): JPanel =
        // The push gaps on both sides center the chooser and the link within the column.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(m))
            .add(VisorChartPopupUtils.link(m, name, owner))
            .container
}
