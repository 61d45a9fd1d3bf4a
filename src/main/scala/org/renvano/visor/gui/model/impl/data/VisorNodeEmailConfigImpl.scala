/*
 * Copies a node's SMTP settings and admin email list out of a grid configuration into plain fields
 * at construction. The source configuration is marked transient, so Java serialization leaves it
 * out and sends only these copied values.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorNodeEmailConfig

/**
 * Node email configuration data.
 *
 * @param c Grid configuration.
 */
case class VisorNodeEmailConfigImpl(
    @transient c: GridConfiguration
    ) extends VisorNodeEmailConfig {
    // Every field below reads from the configuration during construction, so a null configuration
    // is rejected here first.
    assert(c != null)

    @impl val smtpHost: String = c.getSmtpHost
    @impl val smtpPort: Int = c.getSmtpPort
    @impl val smtpUsername: String = c.getSmtpUsername
    @impl val adminEmails: Array[String] = c.getAdminEmails
    @impl val smtpFromEmail: String = c.getSmtpFromEmail
    @impl val smtpSsl: Boolean = c.isSmtpSsl
    @impl val smtpStartTls: Boolean = c.isSmtpStartTls
}
