package org.renvano.visor.gui.model

/**
 * Data transfer object for host data.
 */
trait VisorHost extends Serializable with Ordered[VisorHost]{
    /** Name of the operating system running on the node. */
    def osName: String

    /** Name of the architecture of the operating system. */
    def osArch: String

    /** Version of the operating system running on the node. */
    def osVersion: String

    /** Number of available CPUs. */
    def cpus: Int

    /** Total physical memory in bytes. */
    def totalMemory: Long

    /** All non-loopback MAC addresses. */
    def macs: IndexedSeq[String]

    /** List of all non-loopback IPs known by this host. */
    def ips: IndexedSeq[String]

    /** Gets first IP with IPv4 address or `None` if not available. */
    lazy val ipV4: Option[String] = ips.filter(!_.contains(':')).headOption

    /** Gets first IP with IPv6 address or `None` if not available. */
    lazy val ipV6: Option[String] = ips.filter(_.contains(':')).headOption

    /** Gets canonical IP address for this host. */
    lazy val ipCanonical: String = ipV4ClassC.getOrElse(ipV4ClassB.getOrElse(ipV4ClassA.getOrElse(ipV4.getOrElse(ipV6.get))))

    /** Gets first IP address for this host. */
    lazy val ip: String = ipV4.getOrElse(ipV6.get)

    /** Gets first IP starting with `10.`. */
    lazy val ipV4ClassA: Option[String] = ips.filter(_.startsWith("10.")).headOption

    /** Gets first IP starting with `172.`. */
    lazy val ipV4ClassB: Option[String] = ips.filter(_.startsWith("172.")).headOption

    /** Gets first IP starting with `192.168`. */
    lazy val ipV4ClassC: Option[String] = ips.filter(_.startsWith("192.168")).headOption

    /** Nodes running on this host. */
    def nodes: IndexedSeq[VisorNode]

    /**
     * Checks whether this & other host data (nodes) are running on the same host.
     *
     * @param other Other host data to check on.
     * @return `True` if both host data represent nodes from the same host, `false`otherwise.
     */
    def sameAs(other: VisorHost): Boolean = sameAs(other.macs)

    /**
     * Checks whether or not given node has one or more MAC addresses from list.
     *
     * @param otherMacs MAC addresses to check for.
     * @return `True` if node has at least one MAC address from the list,`false` otherwise.
     */
    def sameAs (otherMacs: IndexedSeq[String]): Boolean = macs.exists(otherMacs.contains)
}
