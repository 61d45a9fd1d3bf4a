package org.renvano.visor.gui.model.util

import org.renvano.visor.gui.model.VisorGuiModel

import scala.collection.Seq
import scala.collection.SortedSet

import java.util.UUID
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.data.VisorNode
import VisorGuiModel.cindy

/**
 * Utilities for models.
 */
object VisorModelUtils {
    /**
     * Whether or not any of given nodes has enabled specified set of events.
     *
     * @param nids Nodes IDs to check.
     * @param evts Events to check for.
     */
    def eventsHardcoded(nids: Seq[UUID], evts: Array[Int]): Boolean = {
        assert(nids != null)
        assert(evts != null)

        nids.flatMap(cindy.nodeConfiguration(_)).exists(cfg => {
            // All events should be enabled.
            val incEvts = cfg.getIncludeEventTypes

            // A null include list matches nothing. Every requested event must be included. For
            // example, (1, 2) intersected with (2, 3, 1) gives length 2, which equals 2.
            incEvts != null && evts.intersect(incEvts).length == evts.length}
        )
    }

    /**
     * Calculates current heap size for given nodes, counting each JVM once.
     *
     * @param nodes Nodes to calculate heap for.
     * @return Total and used heap.
     */
    def heapMetrics(nodes: Seq[VisorNode]): (Long, Long) = {
        var heapTotal: Long = 0L
        var heapUsed: Long = 0L

        // Nodes that share a JVM pid on one host report the same heap, so only the first node of each
        // group is summed. Nodes without the pid attribute count one by one.
        nodes.groupBy(n => Option(n.attributes.getOrElse("org.apache.ignite.jvm.pid", null)) match {
            case Some(pid) => (n.attributes.getOrElse("org.apache.ignite.macs", null), pid)
            case None => n
        }).values foreach {
            _.headOption match {
                case Some(node) =>
                    heapTotal += node.metrics.heapMemoryMaximum
                    heapUsed += node.metrics.heapMemoryUsed
                case None => // No-op.
            }
        }

        (heapTotal, heapUsed)
    }
    
    /**
     * Tries to resolve node host name.
     * 
     * @param node Node to resolve host for.
     * @return Resolved host name.
     */
    def resolveNodeHostName(node: VisorNode) = {
        var hostName = cindy.resolveIpCanonical(node)
        
        if (!hostName.resolved) {
            // Wait with perceptual delays until host name is resolved or attempts are exhausted.
            var cnt = 30

            // Counting down from 30 and stopping below 0 allows up to 31 retries, each after a
            // perceptual delay. The last result is returned even if it is still unresolved.
            while (!hostName.resolved && cnt >= 0) {
                VisorGuiUtils.perceptualDelay()

                hostName = cindy.resolveIpCanonical(node)

                cnt -= 1
            }
        }
        
        hostName
    }
    
    /**
     * Calculate ID for host.
     *
     * @param macs Set of MAC addresses.
     * @return ID for host.
     */
    def hostId(macs: SortedSet[String]): String = {
        macs.mkString(",")    
    }

    /**
     * Check logical hosts configuration. Print warning in case when running on the same host.
     */
    def checkHosts() {
        val hosts = cindy.hosts

        for (i <- hosts.indices) {
            val host = hosts(i)
    
            // Starting at i + 1 compares each pair of hosts once and never compares a host with
            // itself.
            for (ix <- i + 1 until hosts.size) {
                val checked = hosts(ix)
    
                val common = checked.macs.intersect(host.macs)
    
                if (common.nonEmpty)
                    VisorLogger.warning(s"Hosts {${host.ips.head}:b} and {${checked.ips.head}:b} have the same MAC addresses: ${common.mkString(", ")}")
            }
        }
    }
}
