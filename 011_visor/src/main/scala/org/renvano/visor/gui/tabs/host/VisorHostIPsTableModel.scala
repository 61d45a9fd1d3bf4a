package org.renvano.visor.gui.tabs.host

/**
 * IP Address descriptor.
 *
 * @param ip IP address
 */
private case class VisorHostIPsRow(ip: String) {
    /** Resolved host name */
    var hostName: Option[String] = None

}
