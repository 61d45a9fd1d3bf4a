package org.renvano.visor.gui.model.data

import java.util.UUID

import org.renvano.grid.util.scala.impl

/**
  * Node descriptor. Get full information about node.
  */
trait VisorNode extends Serializable with Ordered[VisorNode] {
    /** Node ID. */
    def id: UUID
    
    /** Node internal IP addresses. */
    def intAddresses: Seq[String]
    
    /** Node external IP addresses. */
    def extAddresses: Seq[String]
    
    /** Node attributes. */
    def attributes: Map[String, Object]
    
    /** Metrics snapshot. */
    def metrics: VisorNodeMetrics
    
    /** Node host. */
    def host: VisorHost
    
    /** Number of CPUs. */
    def cpus: Int
    
    /** Node up time */
    def upTime: Long
    
    /** Node start time. */
    def startTime: Long

    /** Node OS string. */
    def os: String

    /** Node visor order. */
    def order: Long

    /** Whether node is a command node. */
    def command: Boolean
    
    /**
     * @return Canonical IP address for node.
     */
    def ipCanonical: String = if (intAddresses.isEmpty) "n/a" else intAddresses.head

    /** @inheritdoc */
    @impl def compare(that: VisorNode): Int = {
        // Ordering uses only the node ID, so it matches equals: two nodes compare as 0 exactly
        // when they are equal.
        id.compareTo(that.id)
    }
    
    /**
     * Equality ignores metrics, addresses and every other field, so two snapshots of the same node
     * taken at different times are equal.
     */
    override def equals(obj: scala.Any): Boolean = obj match {
        case node: VisorNode => id == node.id
        case _ => false
    }

    /** Hash code is derived from the node ID only, consistent with equals. */
    override def hashCode(): Int = id.hashCode()
}
