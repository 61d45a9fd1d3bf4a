package org.renvano.visor.gui.common.charts

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Basic chart model that fires the event on model change.
 */
trait VisorChartModel[T <: VisorChartSeries] {
    /** Listener for the chart model change. */
    private type Listener = () => Unit

    /** Registered listeners. */
    @volatile private[this] var lsnrs = Set.empty[Listener]

    /** Series of this model. */
    def series: Seq[T]

    /**
     * Register listener with this model.
     *
     * @param lsn Callback closure that will be called on model change.
     */
    final def addListener(lsn: Listener) {
        assert(lsn != null)

        // Adding a listener that is already in the set has no effect.
        lsnrs += lsn
    }

    /**
     * Removes given listener from this model.
     *
     * @param lsn Listener to remove.
     */
    final def removeListener(lsn: Listener) {
        assert(lsn != null)

        lsnrs -= lsn
    }

    /**
     * Notifies registered listeners on the event queue.
     */
    final def fireModelChanged() {
        // Listeners run later on the event queue and see the listener set as it is then, not as it
        // was when this was called.
        eventQueue(lsnrs.foreach(_()))
    }

    /**
     * Carries enabled state from previous series over to new series
     * and subscribes this model to changes of new series.
     *
     * @param prevSeries Previous series.
     * @param newSeries New series.
     */
    def retainSeries(prevSeries: Seq[VisorChartSeries], newSeries: Seq[VisorChartSeries]) {
        // Null on the first call, when there is no earlier state to carry over.
        if (prevSeries != null) {
            // Series are matched by position, so newSeries must be at least as long as prevSeries.
            for (i <- 0 until prevSeries.size) {
                prevSeries(i).removeListener(this)

                newSeries(i).setEnabled(prevSeries(i).isEnabled)
            }
        }

        newSeries.foreach(series => {
            // Registered under this model as key, so a later retainSeries can detach it with
            // removeListener(this).
            series.addListener(this, () => fireModelChanged())
        })
    }
}
