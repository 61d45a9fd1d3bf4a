/*
 * Keeps a set of no-argument listeners and runs them through eventQueue when the model changes;
 * implementors supply the series and can copy selection flags onto rebuilt series.
 */
package org.renvano.visor.gui.charts

import org.renvano.visor.gui.VisorGuiUtils._
/**
 * Chart model.
 */
trait VisorChartModel[T <: VisorChartSeries] {
    private type Listener = () => Unit

    /** List of registered listeners. */
    @volatile private[this] var lsnrs = Set.empty[Listener]

    def series: Seq[T]

    /**
     * Adds listener.
     *
     * @param lsn A listener to add.
     */
    final def addListener(lsn: Listener) {
        assert(lsn != null)

        // Adding the same function instance twice keeps one entry, so it is called once per
        // change.
        lsnrs += lsn
    }

    /**
     * Removes listener.
     *
     * @param lsn A listener to remove.
     */
    final def removeListener(lsn: Listener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notify listeners when model is changed.
     */
    final def fireModelChanged() {
        eventQueue(lsnrs.foreach(_()))
    }

    /**
     * Make series with previous user settings.
     *
     * @param prevSeries Series before chart update.
     * @param newSeries Series that user wants to present.
     */
    def retainSeries(prevSeries: Seq[VisorChartSeries], newSeries: Seq[VisorChartSeries]) {
        if (prevSeries != null)
            // Flags are copied by position, so newSeries needs at least as many elements as
            // prevSeries; with two previous series, only newSeries(0) and newSeries(1) change.
            prevSeries.indices.foreach(i => newSeries(i).selected = prevSeries(i).selected)
    }
}
