/*
 * Describes a server endpoint by host, port and router flag, and can replace a host name with its
 * resolved IP text while keeping the other fields.
 */
package org.renvano.visor.gui.model.data

import java.net.InetAddress

case class VisorServerAddress(
    host: String,
    port: Int = 11211,
    router: Boolean = false,
    var lastUsed: Long = -1,
    var provider: Option[String] = None,
    var login: Option[String] = None) {
    /**
     * Resolves address.
     *
     * @return Server address with resolved address.
     */
    def resolve(): VisorServerAddress =  {
        val addr = InetAddress.getByName(host)

        // An IP literal resolves to the same text, so the address returns itself; an unknown host
        // makes getByName throw instead.
        if (addr.getHostAddress == host)
            this
        else
            VisorServerAddress(addr.getHostAddress, port, router, lastUsed, provider, login)
    }

    override def hashCode() =
        41 * (41 * (41  + router.hashCode()) + port.hashCode()) + (if (host != null)  host.hashCode else 0)

    /**
     * Only host, port and router decide equality, matching hashCode, so changing lastUsed,
     * provider or login never changes set or map membership.
     */
    override def equals(obj: scala.Any) =
        obj match {
            case other: VisorServerAddress => other.host == host && other.port == port && other.router == router
            case _ => false
        }

    override def toString(): String = host + ":" + port
}
