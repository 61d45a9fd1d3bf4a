/*
 * Holds one time line's enabled flag and its change callbacks, keyed by owner; setEnabled stores
 * the flag and then runs every callback through eventQueue. Subclasses supply the name, style,
 * tooltip, latest point and the points for a visible range.
 */
package org.renvano.visor.gui.charts

import org.renvano.visor.gui.VisorGuiUtils._
import com.jidesoft.chart.model.Chartable
import com.jidesoft.chart.style.ChartStyle

/**
 * ==Overview==
 * Contains data for one time line in the chart.
 *
 * ==Usage==
 * To define new chart you need to extend this trait and implement all functions
 * to return constant chart settings, like title, axis titles, etc.
 *
 */
trait VisorChartSeries {
    private type Listener = () => Unit;

    /**
     * Keyed by owner, so an owner registering again replaces its callback, and removing it needs
     * only the key.
     */
    @volatile private[this] var lsnrs = Map.empty[AnyRef, Listener]

    /**
     * Every series starts enabled until setEnabled is called.
     */
    @volatile private[this] var f = true;

    final def addListener(key: AnyRef, lsn: Listener) {
        assert(key != null)
        assert(lsn != null)

        lsnrs += key -> lsn
    }

    final def removeListener(key: AnyRef) {
        assert(key != null)

        lsnrs -= key
    }

    final protected def fireModelChanged() {
        eventQueue(lsnrs.values.foreach(_()))
    }

    /**
     * Gets name of the time line.
     */
    def name: String

    /**
     * Gets style of the time line.
     */
    def style: ChartStyle

    /**
     * Gets tooltip for given data point.
     *
     * @return Tooltip for a data point.
     */
    def tooltip: String

    /**
     * Gets latest data point. Can be `null`.
     */
    def latestPoint: Chartable

    /**
     * Sets enabled flag for this time line.
     */
    def setEnabled(f: Boolean) {
        this.f = f

        // Listeners are notified even when the new flag equals the old one.
        fireModelChanged()
    }

    /**
     * Gets enabled flag of this time line.
     */
    def isEnabled: Boolean = f

    /**
     * Gets data range.
     *
     * @param min Start coordinate of visible part of the time line.
     * @param max End coordinate of visible part of the time line.
     */
    def rangePoints(min: Double, max: Double): IndexedSeq[Chartable]
}
