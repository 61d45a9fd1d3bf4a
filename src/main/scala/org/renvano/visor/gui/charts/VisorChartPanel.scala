/*
 * Abstract Swing panel base that records every header and time-line chart its subclasses build,
 * then applies panel-wide actions to all of them. Subclasses create components only through header
 * and chart, which append to private buffers. Later calls such as updateCharts, clear,
 * removeListeners and headersActive loop over those buffers, so a chart or header made any other
 * way is left untouched. Asynchronous updates go through refreshAsync from VisorAsyncRefresh.
 */
package org.renvano.visor.gui.charts

import javax.swing.{JComponent, JPanel}

import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSpanChooser, VisorTimeLineChart}
import org.renvano.visor.gui.common.{VisorAsyncRefresh, VisorPanel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.mutable.ArrayBuffer

/**
 * Base class for panels containing time line charts and link to legends.
 *
 * @param owner Owner component.
 */
abstract class VisorChartPanel(owner: JComponent) extends VisorPanel with VisorAsyncRefresh {
    /** List with all headers. */
    private[this] val headers = ArrayBuffer.empty[VisorChartHeader]

    /** List with all time charts. */
    private[this] val charts = ArrayBuffer.empty[VisorTimeLineChart]

    /**
     * Creates chart header.
     *
     * @param m Model to show in legend.
     * @param name Name of chart to show in legend.
     * @param linkOwner Owner of legend popup.
     * @return Panel with legend link and span chooser.
     */
    protected def header(m: VisorTimeLineChartModel, name: String, linkOwner: JComponent = owner): JPanel = {
        val chooser = new VisorTimeLineChartSpanChooser(m)
        val (link, legend) = VisorChartPopupUtils.linkAndLegend(m, name, linkOwner)

        // Registered so headersActive can later toggle this chooser and legend; entries are never
        // removed, so each call to header adds one more.
        headers += VisorChartHeader(chooser, legend)

        // Zero insets, with the chooser and legend link centred by push gaps and 20 pixels between
        // them.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push").add(chooser).add(link).container
    }

    /**
     * Creates chart header.
     *
     * @param m Model to show in legend.
     * @param name Name of chart to show in legend.
     * @param linkOwner Owner of legend popup.
     * @return Panel with legend link and span chooser.
     */
    protected def panel(m: VisorTimeLineChartModel, name: String, linkOwner: JComponent = owner): JPanel =
        header(m, name, linkOwner)

    /**
     * Creates chart header.
     *
     * @param m Model to show in legend.
     * @param name Name of chart to show in legend.
     * @return Panel with legend link and span chooser, its span chooser and its legend.
     */
    protected def build(m: VisorTimeLineChartModel, name: String):
        (JPanel, VisorTimeLineChartSpanChooser, VisorChartLegend) = {
        val pnl = header(m, name)

        (pnl, headers.last.chooser, headers.last.legend)
    }

    /**
     * Creates new time line chart and registers it in current panel.
     *
     * @param mdl Chart model to create chart for.
     * @return Newly created chart.
     */
    protected def chart(mdl: VisorTimeLineChartModel): VisorTimeLineChart = {
        val chart = new VisorTimeLineChart(mdl)

        // Only charts registered here are reached by updateCharts, clear and removeListeners.
        charts += chart

        chart
    }

    /**
     * Updates data in all charts.
     */
    protected def updateCharts() {
        charts.foreach(_.updateChartSeries())
    }

    /**
     * Updates data in all charts asynchronously.
     */
    def updateChartsAsync() {
        // Hands the update of all registered charts to refreshAsync.
        refreshAsync(updateCharts())
    }

    /**
     * Clears charts data.
     */
    def clear() {
        charts.foreach(_.clear())
    }

    /**
     * Removes listeners of all charts.
     */
    protected def removeListeners() {
        charts.foreach(_.removeListeners())
    }

    /**
     * Cleans up panel.
     */
    def cleanup()

    /**
     * Enable or disable chart headers.
     *
     * @param active `True` for enable.
     */
    def headersActive(active: Boolean) {
        // The same flag goes to both the span chooser and the legend of every registered header.
        headers.foreach(components => {
            components.chooser.spanEnabled(active)
            components.legend.legendsActive(active)
        })
    }
}

/**
 * Chart header components: span chooser and legend.
 */
private case class VisorChartHeader(chooser: VisorTimeLineChartSpanChooser, legend: VisorChartLegend)
