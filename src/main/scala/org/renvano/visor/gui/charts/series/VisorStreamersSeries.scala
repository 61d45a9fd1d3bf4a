/*
 * Gathers the metrics of chosen streamers on chosen nodes from the GUI model's current snapshot,
 * for subclasses that build chart points from them.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import org.renvano.visor.gui.model.data.VisorStreamerMetrics

/**
 * Base class for streamers time line charts series.
 */
abstract class VisorStreamersSeries(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    // Both selections must be non-null; an empty streamers list still counts as a valid selection.
    assert(nids != null)
    assert(streamers != null)

    /**
     * Collects streamers metrics.
     */
    protected def metrics: Iterable[VisorStreamerMetrics] = {
        // Keeps only nodes in nids and flattens their streamer lists; an empty streamers list
        // matches every streamer.
        VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten.
            // Filter selected streamers.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics)
    }
}
