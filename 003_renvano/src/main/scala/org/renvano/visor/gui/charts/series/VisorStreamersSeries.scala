package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorStreamerMetrics
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import java.util.UUID

/**
 * ==Overview==
 * Abstract class for all streamer series.
 *
 * ==Usage==
 * This class is abstract; subclasses use `metrics` to get the metrics
 * of the selected streamers on the selected nodes.
 *
 * @param nids Sequence of nodes IDs.
 * @param streamers Sequence of streamers.
 */
abstract class VisorStreamersSeries(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    // Both sequences are required because metrics calls contains and isEmpty on them.
    assert(nids != null)
    assert(streamers != null)

    /**
     * Retrieves streamer metrics based on distribution model.
     *
     * @return Streamer metrics.
     */
    protected def metrics: Iterable[VisorStreamerMetrics] = {
        // Only nodes listed in nids contribute, so an empty nids yields no metrics; an empty
        // streamers list instead keeps every streamer on those nodes.
        VisorGuiModel.cindy.streamers.filterKeys(nids.contains).values.flatten.
            filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics)
    }
}
