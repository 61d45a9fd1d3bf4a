package org.renvano.visor.gui.model.inproc.nodeconfig

/**
 * Data transfer object for node email notification configuration properties.
 */

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.nodeconfig.VisorNodeEmailConfig

/**
 * Node email notifications configuration data.
 */
case class VisorNodeEmailConfigImpl(@transient c: GridConfiguration) extends VisorNodeEmailConfig {
    // Must hold before the getters below run. Every value is copied from c as-is, with no defaults
    // or system property overrides, so unset SMTP settings stay whatever c returns.
    assert(c != null)

    /**
     * SMTP host.
     */
    @impl val smtpHost = c.getSmtpHost

    /**
     * SMTP port.
     */
    @impl val smtpPort = c.getSmtpPort

    /**
     * Username.
     */
    @impl val smtpUsername = c.getSmtpUsername

    /**
     * Email addresses to which notifications will be sent.
     */
    @impl val adminEmails = c.getAdminEmails

    /**
     * Email of the sender of email notifications.
     */
    @impl val smtpFromEmail = c.getSmtpFromEmail

    /**
     * Whether or not to use SSL.
     */
    @impl val smtpSsl = c.isSmtpSsl

    /**
     * Whether or not to use STARTTLS.
     */
    @impl val smtpStartTls = c.isSmtpStartTls
}
