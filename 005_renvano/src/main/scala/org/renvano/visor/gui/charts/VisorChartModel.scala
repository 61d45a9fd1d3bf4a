/*
 * Keeps a chart's series and a set of no-argument callbacks, and runs every callback through
 * eventQueue when fireModelChanged is called. retainSeries hands over from an old set of series to
 * a new one: it unhooks the model from the old series, copies their enabled flags, and hooks the
 * model into each new series so that any series change reaches the chart listeners.
 */
package org.renvano.visor.gui.charts

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * ==Overview==
 * Provides data model for all charts.
 *
 * ==Usage==
 * To define new chart you need to extend this trait, implement function
 * to create chart series of this model and call `fireModelChanged` after you updated
 * contents of time line in order to notify chart about data changes.
 */
trait VisorChartModel[T <: VisorChartSeries] {
    private type Listener = () => Unit

    /**
     * An immutable Set swapped on every add or remove; adding the same function twice keeps one
     * entry.
     */
    @volatile private[this] var lsnrs = Set.empty[Listener]

    /**
     * Gets chart series.
     */
    def series: Seq[T]

    /**
     * Adds listener for data model changes.
     */
    final def addListener(lsn: Listener) {
        assert(lsn != null)

        lsnrs += lsn
    }

    /**
     * Removes listener for data model changes.
     */
    final def removeListener(lsn: Listener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies all listeners this model has been changed.
     */
    final def fireModelChanged() {
        eventQueue(lsnrs.foreach(_()))
    }

    /**
     * Callback on retained in chart series to implement recalculation algorithm.
     *
     * @param prevSeries Previous chart series.
     * @param newSeries New chart series to render.
     */
    def retainSeries(prevSeries: Seq[VisorChartSeries], newSeries: Seq[VisorChartSeries]) {
        // prevSeries is null on the first call; newSeries is indexed at the same positions, so it
        // must be at least as long.
        if (prevSeries != null)
            (0 until prevSeries.size).foreach(i => {
                prevSeries(i).removeListener(this)

                newSeries(i).setEnabled(prevSeries(i).isEnabled)
            })

        // The model itself is the key, which is what removeListener(this) above relies on.
        newSeries.foreach(s => s.addListener(this, () => fireModelChanged()))
    }
}
