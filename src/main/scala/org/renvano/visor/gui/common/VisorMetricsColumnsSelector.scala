/*
 * Defines the Min, Average and Max metrics column choices and an observer scheme for announcing a
 * change of choice. A panel mixing in VisorMetricsColumnsSelector keeps a set of listeners and, on
 * fireMetricsColumnsChanged, hands the same event to each.
 */
package org.renvano.visor.gui.common

/**
 * Column type enumeration.
 */
object VisorMetricsColumns extends Enumeration {
    /**
     * Alias so code importing the members can use VisorMetricsColumns as the type name.
     */
    type VisorMetricsColumns = Value

    /**
     * The given string is what toString returns, e.g. AVG prints as Average.
     */
    val MIN = Value("Min")
    val AVG = Value("Average")
    val MAX = Value("Max")
}

import org.renvano.visor.gui.common.VisorMetricsColumns._

/**
 * Event fired when metrics columns selection has been changed.
 */
trait VisorMetricsColumnsSelectionEvent {
    /**
     * Origin of this event.
     */
    def source: VisorMetricsColumnsSelector

    /**
     * Type of columns to display.
     */
    def metricsColumns: VisorMetricsColumns
}

/**
 * Listener for metrics columns selection change.
 */
trait VisorMetricsColumnsSelectionListener {
    /**
     * Called when metric column selection changed in Visor app.
     *
     * @param evt Event with metrics columns data.
     */
    def onMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent)
}

/**
 * Trait every panel should extends in order to participate in metrics columns selection events.
 */
trait VisorMetricsColumnsSelector {
    /** Set of listeners. */
    @volatile var lsnrs = Set.empty[VisorMetricsColumnsSelectionListener]

    /**
     * Adds listener for metrics columns selection events.
     *
     * @param lsnr New listener.
     */
    def addMetricsColumnsListener(lsnr: VisorMetricsColumnsSelectionListener) {
        // Reassigns a new immutable set, so adding the same listener twice stores it once.
        lsnrs += lsnr
    }

    /**
     * Remove listener for metrics columns selection events.
     *
     * @param lsnr Listener to remove.
     */
    def removeMetricsColumnsListener(lsnr: VisorMetricsColumnsSelectionListener) {
        lsnrs -= lsnr
    }

    /**
     * Fires selection event to all listeners.
     *
     * @param evt Metrics column event.
     */
    def fireMetricsColumnsChanged(evt: VisorMetricsColumnsSelectionEvent) {
        // Iterates the set read at call time, so listeners added or removed meanwhile apply from
        // the next fire.
        lsnrs.foreach(_.onMetricsColumnsChanged(evt))
    }
}
