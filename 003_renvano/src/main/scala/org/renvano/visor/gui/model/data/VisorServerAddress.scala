package org.renvano.visor.gui.model.data

import java.net.InetAddress

/**
 * Data object to hold resolved address.
 *
 * @param host IP address or host name.
 * @param port IP port.
 */
case class VisorServerAddress(host: String, port: Int) extends Serializable {
    /**
     * @return DTO with resolved IP address.
     */
    def resolve(): VisorServerAddress = {
        // Resolving a host name may do a DNS lookup and block; an unknown host throws
        // UnknownHostException, which is not caught here.
        val addr = InetAddress.getByName(host)

        val uname = addr.getHostAddress

        // A host that is already a literal IP address returns this same instance instead of a
        // copy.
        if (uname == host)
            this
        else
            VisorServerAddress(addr.getHostAddress, port)
    }

    /**
     * @return `string` representation.
     */
    override def toString(): String = host + ":" + port
}

/**
 * Companion object.
 */
object VisorServerAddress {
    /**
     * Construct server address from string.
     *
     * @param s String in format `host:port`.
     * @return Valid VisorServerAddress object.
     *
     * NOTE: in case of error `port` will be set to `11211`
     */
    def fromString(s: String): VisorServerAddress = {
        val a = s.split(':')

        // Only the first two colon-separated parts are used, and a string without a colon gets
        // port 11211.
        if (a.length > 1) VisorServerAddress(a(0), toInt(a(1))) else VisorServerAddress(a(0), 11211)
    }

    /**
     * Safe conversion string to integer.
     *
     * @param s Trimmed string.
     * @return Converted value.
     *
     * NOTE: in case of error `11211` will be returned.
     */
    private def toInt(s: String): Int = {
        try {
            s.toInt
        }
        catch {
            // A non-numeric port falls back to the same 11211 default as a missing port.
            case e: NumberFormatException => 11211
        }
    }
}
