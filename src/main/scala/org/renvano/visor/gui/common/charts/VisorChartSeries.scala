package org.renvano.visor.gui.common.charts

import org.renvano.visor.gui.VisorGuiUtils._
import com.jidesoft.chart.model.Chartable
import com.jidesoft.chart.style.ChartStyle
import collection.immutable

trait VisorChartSeries {

    private type Listener = () => Unit

    /**
     * Keyed by the caller's object, so adding under an existing key replaces that listener, and
     * removal needs the same key.
     */
    @volatile private[this] var lsnrs = immutable.Map.empty[Object, Listener]

    /**
     * Display state read by isEnabled; new series start enabled.
     */
    @volatile private[this] var f = true

    def name: String

    final def addListener(key: Object, lsn: Listener) {
        assert(key != null)
        assert(lsn != null)

        lsnrs += key -> lsn
    }

    final def removeListener(key: Object) {
        assert(key != null)

        lsnrs -= key
    }

    final protected def fireModelChanged() {
        eventQueue {
            lsnrs.values.foreach(_())
        }
    }

    def style: ChartStyle

    def tooltip: String

    def latestPoint: Chartable

    /**
      * Toggles the display state of this legend entry.
      *
      * @param f `true` to display, `false` otherwise
      */
    def setEnabled(f: Boolean) {
        // Listeners are notified even when the state does not change.
        this.f = f

        fireModelChanged()
    }

    /**
      * Gets the display state of this legend entry.
      *
      * @return `true` if this legend entry is to be displayed, `false` otherwise
      */
    def isEnabled = f

    /**
      * Returns the points within the specified point range.
      *
      * @param min the lesser point of the specified point range
      * @param max the upper point of the specified point range
      * @return the points within the specified point range
      */
    def rangePoints(min: Double, max: Double): IndexedSeq[Chartable]

}
