/*
 * Holds a host, a port and a mutable last-used time, and converts them to and from colon-separated
 * text: write yields host:port:lastUsed, and read parses that back, using 11211 and -1 for missing
 * or non-numeric parts.
 */
package org.renvano.visor.gui.model.data

import java.net.InetAddress

import org.renvano.visor.gui.pref.VisorPreferences.DFLT_CONNECT_PORT

/**
 * Server address data.
 */
case class VisorServerAddress(host: String, port: Int) {
    /**
     * Resolve address if possible.
     *
     * @return `VisorServerAddress`
     */
    def resolve() = {
        val addr = InetAddress.getByName(host)

        // InetAddress.getByName throws when the host cannot be resolved. Returns itself when the
        // host is already the resolved address; otherwise it returns a new copy, whose lastUsed
        // falls back to -1.
        if (addr.getHostAddress == host) this else VisorServerAddress(addr.getHostAddress, port)
    }

    override def toString = host + ":" + port

    /**
     * Declared outside the constructor, so case-class equality, hashCode and copy ignore it.
     */
    var lastUsed: Long = -1

    def write = host + ":" + port + ":" + lastUsed
}

object VisorServerAddress {
    def read(s: String): VisorServerAddress = {
        val a = s.split(':')

        def toInt(s: String, dflt: Int) = toValue((v: String) => v.toInt, s, dflt)
        def toLong(s: String, dflt: Long) = toValue((v: String) => v.toLong, s, dflt)
        def toValue[T](convert: String => T, s: String, dflt: T) = try { convert(s) } catch { case ignored: Exception => dflt }

        // For example, a:80:5 gives port 80 and lastUsed 5, and a:x gives port 11211. Text with no
        // colon, or with more than two, keeps only the first part as the host and uses the
        // defaults.
        a.length match {
            case 3 => VisorServerAddress(a(0), toInt(a(1), DFLT_CONNECT_PORT), lastUsed = toLong(a(2), -1))
            case 2 => VisorServerAddress(a(0), toInt(a(1), DFLT_CONNECT_PORT))
            case _ => VisorServerAddress(a(0))
        }
    }

    def apply(host: String, port: Int = DFLT_CONNECT_PORT, lastUsed: Long = -1) = {
        val addr = new VisorServerAddress(host, port)

        addr.lastUsed = lastUsed

        addr
    }
}
