package org.renvano.visor.gui.model

import java.util.UUID

/**
 * Data transfer object for node configuration properties.
 */
trait VisorNode extends Serializable with Ordered[VisorNode] {
    /** Node ID. */
    def id: UUID

    /** Internal addresses. */
    def intAddresses: IndexedSeq[String]

    /** External addresses. */
    def extAddresses: IndexedSeq[String]

    /** Gets canonical IP address for this node. */
    def ipCanonical: String = intAddresses.head

    /** Node attributes. */
    def attributes: Map[String, AnyRef]

    /** Node metrics. */
    def metrics: VisorNodeMetrics

    /** Host for this node. */
    def host: VisorHost

    /** Number of CPUs on this node. */
    def cpus: Int

    /** Node uptime. */
    def upTime: Long

    /** Node start time. */
    def startTime: Long

    /** Node operating system string representation. */
    def os: String

    /** Node order in topology. */
    def order: Long
}
