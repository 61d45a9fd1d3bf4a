/*
 * Base for streamer chart series: gathers metrics of the chosen nodes, grouped by streamer name,
 * from the model's current streamers or a passed map.
 */
package org.renvano.visor.gui.charts.series

import org.renvano.visor.gui.model.data.VisorStreamerMetrics
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSeries
import org.renvano.visor.gui.model.data.VisorStreamer
import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import scala.collection.GenTraversableOnce

/**
 * Visor streamer-related series.
 */
abstract class VisorStreamersSeries(
    nids: Seq[UUID],
    streamers: Seq[String]
) extends VisorTimeLineChartSeries {
    assert(nids != null)
    assert(streamers != null)

    /**
     * Calculates average value.
     *
     * @param ts Numeric values to average.
     * @return Average value.
     */
    protected def average(ts: GenTraversableOnce[Long]): Long = {
        // Integer division truncates: values 3 and 4 give 7 / 2 = 3; empty input divides by zero.
        ts.sum / ts.size
    }

    /**
     * Gets streamers metrics.
     */
    protected def streamersMetrics(streamersMap: Map[UUID, Seq[VisorStreamer]] = VisorGuiModel.cindy.streamers()):
    Map[String, Seq[VisorStreamerMetrics]] =
        // Nodes missing from the map are skipped; an empty name list keeps every streamer.
        nids.flatMap(streamersMap.get).flatten.groupBy(_.name)
            .filterKeys(name ⇒ streamers.isEmpty || streamers.contains(name))
            .mapValues(_.map(_.metrics))

    protected def metrics: Iterable[VisorStreamerMetrics] = {
        // Flattens all groups, losing the names.
        streamersMetrics().values.flatten
    }
}
