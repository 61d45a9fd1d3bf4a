/*
 * Holds a stored connection's config path with mutable usage fields; the companion supplies a
 * one-entry default list.
 */
package org.renvano.visor.gui.model.data

/**
 * Descriptor of internally stored connection.
 */
case class VisorInternalConnectDescriptor(
    cfgPath: String,
    var lastUsed: Long = -1,
    var provider: Option[String] = None,
    var login: Option[String] = None) {

    /**
     * Renders as the bare config path, so the other fields never show.
     */
    override def toString = {
        cfgPath
    }
}

object VisorInternalConnectDescriptor {
    lazy val dflt = Seq(VisorInternalConnectDescriptor("config/default-config.xml"))
}
