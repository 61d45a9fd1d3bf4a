package org.renvano.visor.gui.model.data

import org.renvano.grid.product.GridProductVersion
import org.renvano.grid.util.scala.impl

import java.util.UUID

/**
 * Data transfer object for node properties.
 */
trait VisorNode extends Serializable with Ordered[VisorNode] {
    /** Node ID */
    def id: UUID

    /** Node addresses. */
    def addresses: Seq[String]

    /** All grid node attributes. */
    def attributes: Predef.Map[String, Any]

    /** Node metrics. */
    def metrics: VisorNodeMetrics

    /** Node host. */
    def host: VisorHost

    /** Count of available CPUs on the node. */
    def cpus: Int

    /** Node uptime in milliseconds. */
    def upTime: Long

    /** Node start time. */
    def startTime: Long

    /** OS information. */
    def os: String

    /** Order of this node in the grid, if any. */
    def order: Long

    /** Whether node is connectable. */
    def connectable: Boolean

    /** Node version. */
    def version: GridProductVersion

    /** Canonical IP address */
    def ipCanonical: String = if (addresses.isEmpty) "n/a" else addresses.head

    /**
     * Ordering uses only the node ID, matching equals and hashCode.
     */
    @impl def compare(that: VisorNode): Int = {
        id.compareTo(that.id)
    }

    /**
     * Two snapshots of the same node are equal even if metrics or other fields differ.
     */
    override def equals(obj: scala.Any): Boolean = {
        obj != null && obj.isInstanceOf[VisorNode] && id == obj.asInstanceOf[VisorNode].id
    }

    /**
     * Derived from the ID alone to stay consistent with equals.
     */
    override def hashCode(): Int = id.hashCode()
}
