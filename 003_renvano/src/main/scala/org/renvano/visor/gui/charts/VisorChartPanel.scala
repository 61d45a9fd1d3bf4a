package org.renvano.visor.gui.charts

import org.renvano.visor.gui.common.{VisorAsyncRefresh, VisorPanel}

/**
 * Interface for chart panels.
 */
abstract class VisorChartPanel extends VisorPanel with VisorAsyncRefresh {
  /**
   * Update all charts that are part of panel.
   */
  protected def updateCharts()

  /**
   * Update charts asynchronously on swing thread.
   */
  def updateChartsAsync() {
    // updateCharts is handed to refreshAsync rather than called directly, so refreshAsync controls
    // when and on which thread it runs.
    refreshAsync(updateCharts)
  }

  /**
   * Clear all charts on the panel.
   */
  def clear()

  /**
   * Cleanup panel resources (will be called on tab close).
   */
  def cleanup()
}
