/*
 * Base for a chart data series whose selection flag starts from a stored preference and whose
 * keyed listeners hear of model changes. Subclasses supply name, style and points; setSelected and
 * subclass calls to fireModelChanged run every listener on the event queue.
 */
package org.renvano.visor.gui.charts

import com.jidesoft.chart.model.Chartable
import com.jidesoft.chart.style.ChartStyle
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils._

trait VisorChartSeries {
    private type Listener = () => Unit

    @volatile private[this] var lsnrs = Map.empty[AnyRef, Listener]

    @volatile private[this] var selected = VisorPreferences.getBoolProperty(selectedPrefName, default = true)

    final def addListener(key: AnyRef, lsn: Listener) {
        assert(key != null)
        assert(lsn != null)

        // Adding again with an existing key replaces that key's earlier listener.
        lsnrs += key -> lsn
    }

    final def removeListener(key: AnyRef) {
        assert(key != null)

        lsnrs -= key
    }

    /**
     * Fire event on model change in EDT.
     */
    protected final def fireModelChanged() {
        eventQueue { lsnrs.values.foreach(_()) }
    }

    def name: String

    def style: ChartStyle

    def tooltip: String

    def latestPoint: Chartable

    def selectedPrefName: String

    def setSelected(f: Boolean) {
        selected = f

        fireModelChanged()
    }

    def isSelected = selected

    def rangePoints(min: Double, max: Double): IndexedSeq[Chartable]
}
