package org.renvano.visor.gui.model.data

/**
 * The lazy vals below are computed once, on first access, from ips. ip and ipCanonical call
 * ipV6.get, so they throw NoSuchElementException when ips is empty.
 */
trait VisorHost extends Serializable with Ordered[VisorHost] {
    def osName: String
    def osArch: String
    def osVersion: String
    def cpus: Int
    def totalMemory: Long
    def macs: Seq[String]
    /**
     * Entries containing ':' are treated as IPv6 and all others as IPv4.
     */
    def ips: Seq[String]

    def nodes: Seq[VisorNode]

    /**
     * Gets an IP v4 address of this node. If node have more than one IP v4 address
     * first from list will be returned.
     */
    lazy val ipV4: Option[String] = ips.find(!_.contains(':'))

    /**
     * Gets an IP v6 address of this node. If node have more than one IP v6 address
     * first from list will be returned.
     */
    lazy val ipV6: Option[String] = ips.find(_.contains(':'))

    /**
     * Gets canonical IP address. It will take IPv4 first - if it is not available
     * then IPv6. The `ipV4` and `ipV6` methods are guaranteed to return
     * non-`None` for at least one of them.
     */
    lazy val ipCanonical: String = ipV4ClassC getOrElse(ipV4ClassB getOrElse (ipV4ClassA getOrElse (ipV4 getOrElse ipV6.get)))

    /**
     * Gets IP address. It will take IPv4 first - if it is not available
     * then IPv6. The `ipV4` and `ipV6` methods are guaranteed to return
     * non-`None` for at least one of them.
     */
    lazy val ip: String = ipV4 getOrElse ipV6.get

    lazy val ipV4ClassA: Option[String] = ips.find(_.startsWith("10."))

    lazy val ipV4ClassB: Option[String] = ips.find(_.startsWith("172."))

    lazy val ipV4ClassC: Option[String] = ips.find(_.startsWith("192.168"))

    /**
     * Tests whether other data center node has same parent.
     */
    def sameAs(other: VisorHost): Boolean = sameAs(other.macs)

    /**
     * Tests if this DC node has the same parent provided list of MAC addresses.
     *
     * @param otherMacs List of MAC addresses to test.
     */
    def sameAs(otherMacs: Seq[String]): Boolean = macs.exists(otherMacs.contains)
}
