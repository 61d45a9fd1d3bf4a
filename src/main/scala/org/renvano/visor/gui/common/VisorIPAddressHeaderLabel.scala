package org.renvano.visor.gui.common

import scala.xml.Elem

/**
 * IP address header label.
 *
 * @param name Header name.
 * @param tipTemplate Template for tooltip.
 * @param maxLen Maximum characters to display. Unlimited if 0.
 */
class VisorIPAddressHeaderLabel(name: String, tipTemplate: Option[Elem], maxLen: Int = 0)
    extends VisorHeaderLabel(name, tipTemplate.map(_.toString), maxLen) {
    /**
     * Set addresses this column displays.
     *
     * @param addrs Addresses to display.
     * @param hostName Optional host name.
     */
    def setAddresses(addrs: Seq[String], hostName: String = null) {
        // Empty input must go to na(), because addrs.head would throw on an empty sequence.
        if (addrs.nonEmpty) {
            // The label shows only the first address, with the host name if given. The tooltip
            // lists every address as a bullet line and then the host name.
            setValueAndTip(addrs.head + (if (hostName == null) "" else " / " + hostName),
                addrs.map(addr => "&nbsp;&nbsp;&nbsp;&nbsp;&#8226; " + addr + "<br/>").mkString +
                    (if (hostName == null) "" else "<b>Host Name</b> \u27af " + hostName), false)
        }
        else
            na()
    }
}

/**
 * Companion object with factory method.
 */
object VisorIPAddressHeaderLabel {
    /**
     * Creates new label with given parameters.
     *
     * @param name Text to show in label.
     * @param tipTemplate Optional template for tooltip.
     * @param maxLen Maximum characters to display (default is 0 - unlimited).
     */
    def apply(name: String, tipTemplate: Elem, maxLen: Int = 0) =
        // Option(null) is None, so a null template gives a label with no tooltip template.
        new VisorIPAddressHeaderLabel(name, Option(tipTemplate), maxLen)
}
