/*
 * Runs on a grid node to snapshot cache statistics. For one named cache, or every cache when no
 * name is given, it builds a CacheData record that pairs the cache's counters with the local
 * node's CPU, heap and uptime metrics. Query metrics, when present, become CacheQueryData entries,
 * with null strings replaced by "<n/a>".
 */
package org.renvano.visor.commands.cache

import org.renvano.grid._
import org.renvano.grid.cache.query.GridCacheQueryType
import org.jetbrains.annotations._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.util.GridUtils
import scala.collection.JavaConversions._

/**
 * Visor cache data job.
 */
private class CacheDataCallable(
    val name: Option[String]
    ) extends GridCallable[Iterable[CacheData]] {
    /**
     * Injected grid instance; call relies on it being set before it runs, since every cache and
     * node lookup goes through it.
     */
    @GridInstanceResource
    private val g: Grid = null

    /**
     * Safe `toString` operation.
     *
     * @param a Object to `toString`.
     * @param dflt Default value.
     */
    private def safe(@Nullable a: Any, dflt: Any = ""): String = {
        // A null default would make the toString below throw, so callers must pass a real value;
        // the default is the empty string.
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    override def call(): Iterable[CacheData] = {
        val caches = name match {
            case Some(n) => List(g.asInstanceOf[GridEx].cachex(n))
            case None => collectionAsScalaIterable(g.asInstanceOf[GridEx].cachesx())
        }

        caches.collect {case c =>
            // Node metrics are re-read for each cache, so each record holds its own snapshot.
            val m = g.localNode.metrics

            // Heap use is a percentage computed with double division: 256 used of 1024 maximum
            // gives 25.0.
            new CacheData (
                cacheName = c.name(),
                nodeId = g.localNode.id,
                cpus = m.getTotalCpus,
                heapUsed = m.getHeapMemoryUsed().toDouble / m.getHeapMemoryMaximum() * 100,
                cpuLoad = m.getCurrentCpuLoad * 100,
                upTime = m.getUpTime,
                size = c.size,
                lastRead = c.metrics.readTime,
                lastWrite = c.metrics.writeTime,
                hits = c.metrics.hits,
                misses = c.metrics.misses,
                reads = c.metrics.reads,
                writes = c.metrics.writes,
                queries = if (c.queryMetrics != null) {
                    Some(c.queryMetrics.collect {
                        case q =>
                            // A null clause becomes "<n/a>" before trimming, so trim never sees
                            // null.
                            val clause = safe(q.clause(), "<n/a>").trim()

                            new CacheQueryData(
                                clause = clause,
                                `type` = q.`type` match {
                                    // Only these three query types are matched; any other value
                                    // throws a MatchError.
                                    case GridCacheQueryType.SCAN => "Scan"
                                    case GridCacheQueryType.SQL => "SQL"
                                    case GridCacheQueryType.TEXT => "Text"
                                },
                                clsName = GridUtils.compact(safe(q.className(), "<n/a>")),
                                execs = q.executions(),
                                fails = q.fails(),
                                firstTime = q.firstRunTime(),
                                lastTime = q.lastRunTime(),
                                minTime = q.minimumTime(),
                                maxTime = q.maximumTime(),
                                avgTime = q.averageTime()
                            )
                    }.
                    // Filter out metrics for RenvaNo system structures.
                    filterNot(id => id.clsName.contains("datastructures")).toList)
                }
                else
                    None
            )
        }.toList
    }
}
