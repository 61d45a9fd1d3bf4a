/*
 * Base for the streamer chart series. Subclasses pass node ids and streamer names, and metrics
 * returns the current metrics of the streamers that match them.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import org.renvano.visor.gui.model.data.VisorStreamerMetrics
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries

/**
 * ==Overview==
 * Series support for streamers.
 *
 * ==Usage==
 * This class should be extend from to provide streamer's charts series.
 */
abstract class VisorStreamersSeries(nids: Seq[UUID], streamers: Seq[String]) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(streamers != null)

    /**
     * Gets current streamers metrics.
     *
     * @return Streamers metrics.
     */
    protected def metrics: Iterable[VisorStreamerMetrics] =
        // Keeps only nodes whose id is in nids and flattens their streamers. An empty streamers
        // list keeps every streamer; otherwise only listed names pass.
        VisorGuiModel.cindy.streamers.filterKeys(key => nids.contains(key)).values.flatten
            .filter(s => streamers.isEmpty || streamers.contains(s.name)).map(_.metrics)
}
